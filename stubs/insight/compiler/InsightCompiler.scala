// Stand-in for the insight compiler, which compiles an insight-db source tree. This one reads the
// compiled form as JSON (vnets, subnets with their indexes, nodes) into a Compilation, and reports
// what it cannot read, or what names a pk or subnet that is not there, as CompileErrors.
package insight.compiler

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import scala.collection.mutable
import scala.util.control.NonFatal

import spray.json._
import spray.json.DefaultJsonProtocol._

import insight.graph.{Flag, Node}
import insight.io.{Mask, PathKey}
import insight.io.ast.{MediaSrc, Src}
import insight.io.index.{IndexContent, IndexItem, IndexStyle}
import insight.io.manifest._
import insight.iohelp.{Ast, Path}

object InsightCompiler {
  val SingleRefs = Seq("claim", "basis", "required", "sequence", "belongsTo")
  val ListRefs = Seq("items", "segments")

  /** Compiles the source file, throwing its errors as one CompileError. */
  def compileFile(file: String): Compilation =
    compile(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), file)
      .fold(errors => throw CompileError(errors.map(_.getMessage).mkString("\n")), identity)

  def compile(source: String, file: String = "submitted"): Either[Seq[CompileError], Compilation] = {
    val errors = mutable.ListBuffer.empty[CompileError]
    def read[T](where: String)(f: => T): Option[T] =
      try Some(f) catch { case NonFatal(e) => errors += CompileError(s"$file: $where: ${e.getMessage}"); None }

    val root = read("source")(source.parseJson.asJsObject).getOrElse(JsObject())
    def all(key: String) = read(key)(root.fields.get(key).map(_.convertTo[Seq[JsObject]]).getOrElse(Nil)).getOrElse(Nil)

    val subnets = all("subnets").flatMap(o => read(s"subnet ${o.fields.getOrElse("id", JsNull)}")(subnet(o)))
    val subnetIds = subnets.map(_.id).toSet
    val nodes = all("nodes").flatMap(o => read(s"node ${o.fields.getOrElse("pk", JsNull)}")(node(o, file, subnetIds))).map(n => n.pk -> n).toMap
    for (n <- nodes.values; t <- n.targets if !nodes.contains(t)) errors += CompileError(s"$file: ${n.pk} names no node $t")

    val vnets = all("vnets").flatMap(o => read(s"vnet ${o.fields.getOrElse("id", JsNull)}")(vnet(o, subnetIds, nodes.keySet)))
    val indexes = all("subnets").flatMap { o =>
      read(s"index of ${o.fields.getOrElse("id", JsNull)}")(str(o, "id") -> o.fields.get("index").map(index(_, nodes)).getOrElse(Nil))
    }.toMap

    if (errors.nonEmpty) Left(errors.toList)
    else Right(Compilation(Manifests(vnets, subnets), nodes, indexes))
  }

  private def fail(msg: String): Nothing = throw new IllegalArgumentException(msg)
  private def str(o: JsObject, key: String): String = o.fields.get(key) match {
    case Some(JsString(s)) => s
    case _                 => fail(s"no $key")
  }
  private def opt[T: JsonReader](o: JsObject, key: String): Option[T] = o.fields.get(key).map(_.convertTo[T])
  private def key[K](keys: Map[K, String], value: String): K =
    keys.collectFirst { case (k, v) if v == value => k }.getOrElse(fail(s"no such key $value"))

  private def subnet(o: JsObject): SubnetManifest = {
    val theme = opt[JsObject](o, "theme").getOrElse(JsObject())
    val color = opt[Map[String, Int]](theme, "color").getOrElse(Map.empty)
    SubnetManifest(
      str(o, "id"),
      str(o, "name"),
      opt[String](o, "lead"),
      SubnetTheme(opt[String](theme, "logo").getOrElse(""), opt[Boolean](theme, "logoProfile").getOrElse(false),
        opt[String](theme, "background").getOrElse("#ffffff"), opt[String](theme, "foreground").getOrElse("#000000"),
        Color(color.getOrElse("r", 0), color.getOrElse("g", 0), color.getOrElse("b", 0))),
      opt[Seq[Map[String, String]]](o, "links").getOrElse(Nil).map(l => SubnetHeaderLink(l("text"), l("location"))),
      opt[Set[String]](o, "authorizations").getOrElse(Set.empty),
      opt[String](o, "gdrive"))
  }

  private def vnet(o: JsObject, subnetIds: Set[String], pks: Set[PathKey]): VnetManifest = {
    val subnets = opt[Seq[String]](o, "subnets").getOrElse(Nil)
    val routes = opt[Map[String, String]](o, "routes").getOrElse(Map.empty)
    val featured = opt[Seq[String]](o, "featuredSubnets")
    (subnets ++ featured.getOrElse(Nil)).filterNot(subnetIds).foreach(s => fail(s"no subnet $s"))
    routes.values.filterNot(pks).foreach(pk => fail(s"routes to no node $pk"))
    VnetManifest(str(o, "id"), str(o, "name"), opt[Seq[String]](o, "hosts").getOrElse(Nil),
      subnets :+ Path.SystemSubnetId, routes, featured)
  }

  private def text(value: JsValue): Seq[TextPart] = value.convertTo[Seq[JsValue]].map {
    case JsString(s) => PlainPart(s)
    case o: JsObject if o.fields.contains("link") =>
      LinkPart(str(o, "link"), str(o, "text"), key(Ast.LinkStyleKeys, opt[String](o, "style").getOrElse("link")))
    case o: JsObject if o.fields.contains("image") =>
      ImagePart(str(o, "image"), key(Ast.PositionKeys, opt[String](o, "position").getOrElse("full")), opt[String](o, "caption"))
    case o: JsObject if o.fields.contains("action") =>
      ActionPart(key(Ast.ActionKeys, str(o, "action")), opt[String](o, "text"))
    case other => fail(s"no text part $other")
  }

  private def node(o: JsObject, file: String, subnetIds: Set[String]): NodeRecord = {
    val pk = str(o, "pk")
    val kind = str(o, "type")
    if (!Node.Kinds.contains(kind)) fail(s"no node type $kind")
    if (!subnetIds(Path.subnetId(pk))) fail(s"no subnet ${Path.subnetId(pk)}")
    val src = opt[JsObject](o, "src").getOrElse(JsObject())
    val edges = opt[Map[String, Seq[JsValue]]](o, "edges").getOrElse(Map.empty).toSeq.map { case (edgeKey, targets) =>
      EdgeRecord(key(Ast.EdgeKeys, edgeKey), targets.map {
        case JsString(target) => target -> insight.io.ast.LinkStyle.EmbedInline
        case t                => str(t.asJsObject, "pk") -> key(Ast.LinkStyleKeys, str(t.asJsObject, "style"))
      })
    }
    val refs = SingleRefs.flatMap(k => opt[String](o, k).map(k -> Seq(_))) ++ ListRefs.flatMap(k => opt[Seq[String]](o, k).map(k -> _))
    val record = NodeRecord(pk, kind, opt[String](o, "name"), o.fields.get("lead").map(text),
      o.fields.get("text").map(text).getOrElse(Nil), o.fields.get("content").map(text).getOrElse(Nil),
      opt[Map[String, String]](o, "fields").getOrElse(Map.empty), opt[Set[String]](o, "flags").getOrElse(Set.empty),
      opt[Set[String]](o, "authors").getOrElse(Set.empty), opt[Map[String, Int]](o, "props").getOrElse(Map.empty),
      opt[String](o, "paywall"),
      Src(opt[String](src, "file").getOrElse(file), opt[Int](src, "line").getOrElse(0), opt[String](src, "gdoc").map(MediaSrc.GdocSrc)),
      edges, refs.toMap, opt[String](o, "kind").map(key(Ast.AssertKeys, _)), opt[String](o, "query"))
    val required = Map("Assert" -> Seq("claim"), "Require" -> Seq("required"), "Segment" -> Seq("sequence"))
    required.getOrElse(kind, Nil).filterNot(record.refs.contains).foreach(k => fail(s"$pk has no $k"))
    if (kind == "Assert" && record.assertKind.isEmpty) fail(s"$pk has no kind")
    record
  }

  private def index(value: JsValue, nodes: Map[PathKey, NodeRecord]): Seq[IndexItem] = value.convertTo[Seq[JsObject]].map { o =>
    val pk = str(o, "pk")
    val record = nodes.getOrElse(pk, fail(s"indexes no node $pk"))
    val style = key(Map[IndexStyle.Kind, String](IndexStyle.Name -> "name", IndexStyle.Text -> "text"), opt[String](o, "style").getOrElse("name"))
    val text = if (style == IndexStyle.Text) record.flat else record.name.getOrElse(record.flat)
    IndexItem(IndexContent(pk, text, Mask.of(record.kind), style, record.flags(Flag.Stub), record.props),
      o.fields.get("items").map(index(_, nodes)).getOrElse(Nil))
  }
}
