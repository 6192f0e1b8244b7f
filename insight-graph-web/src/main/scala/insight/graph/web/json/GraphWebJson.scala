/*
 * Turns the graph model into spray-json objects for the web layer. The companion holds writers
 * that need no templates: vnet and subnet manifests, themes, the subnet index and submit results.
 * The class keeps GraphWebTemplates as an implicit value and holds the writers for edges, edge
 * groups, nodes and whole graphs. Every node writer goes through writeNode, which builds a common
 * base object (type, pk, icon, paywall, source and rendered canvas HTML), adds stub and
 * off-network flags, and then merges in fields for each node type. NodeFormat picks the writer for
 * the concrete node type, which lets node maps and Graph be written.
 */
package insight.graph.web.json

import insight.graph._
import insight.graph.client.{IndexTrace, NodeHelpers}
import insight.graph.server.action.SubmitResult
import insight.graph.web.GraphWebTemplates
import insight.graph.web.html.{NavCanvas, NodeCanvas, SegmentView, TraceCanvas}
import insight.io.{PathKey, SubnetId}
import insight.io.ast.{Edge, MediaSrc, Src}
import insight.io.manifest.{SubnetHeaderLink, SubnetManifest, SubnetTheme, VnetManifest}
import insight.iohelp.{Ast, SubnetFileId}
import spray.json._

object GraphWebJson {
  type PartialJsonFactory = (GraphWebTemplates) => GraphWebJson

  /**
   * Construction waits until templates are known: the returned function builds a new GraphWebJson
   * for each templates value it is given.
   */
  def partial(): PartialJsonFactory = new GraphWebJson(_)

  implicit object VnetManifestFormat extends RootJsonWriter[VnetManifest] {
    override def write(obj: VnetManifest) = JsObject(
      "id" -> JsString(obj.id),
      "name" -> JsString(obj.name),
      "hosts" -> JsArray(obj.hosts.toSeq.map(JsString(_)): _*),
      "subnets" -> JsArray(obj.subnets.toSeq.map(JsString(_)): _*))
  }

  implicit object SubnetThemeFormat extends RootJsonWriter[SubnetTheme] {
    override def write(obj: SubnetTheme) = JsObject(
      "logo" -> JsString(obj.logo),
      "logoProfile" -> JsBoolean(obj.logoProfile),
      "background" -> JsString(obj.background),
      "foreground" -> JsString(obj.foreground),
      "color" -> JsObject(
        "r" -> JsNumber(obj.color.r),
        "g" -> JsNumber(obj.color.g),
        "b" -> JsNumber(obj.color.b)
      ))
  }

  implicit object SubnetManifestFormat extends RootJsonWriter[SubnetManifest] {
    override def write(obj: SubnetManifest) = JsObject(
      "id" -> JsString(obj.id),
      "fileId" -> JsString(SubnetFileId(obj.id)),
      "name" -> JsString(obj.name),
      "theme" -> obj.theme.toJson,
      "links" -> JsArray(obj.links.map((link: SubnetHeaderLink) => JsObject(
        "text" -> JsString(link.text),
        "location" -> JsString(link.location)
      )): _*))
  }

  implicit object IndexDbFormat extends RootJsonWriter[Map[SubnetId, String]] {
    /**
     * Each subnet id becomes a field name whose value is the stored string, so the object has one
     * field per map entry.
     */
    override def write(obj: Map[SubnetId, String]) = JsObject(obj.mapValues(JsString(_)))
  }

  implicit object SubmitResultFormat extends RootJsonWriter[SubmitResult] {
    override def write(obj: SubmitResult) = {
      // A success writes only {"status":"success"}. A failure also writes "debug", the toString of
      // whatever the failure holds, so the client gets diagnostics but no structured fields.
      JsObject(obj match {
        case _: SubmitResult.Success => Map("status" -> JsString("success"))
        case SubmitResult.Failure(objs) =>
          Map("status" -> JsString("failure"), "debug" -> JsString(objs.toString))
      })
    }
  }
}

class GraphWebJson(templates: GraphWebTemplates) extends DefaultJsonProtocol {
  import GraphWebJson._

  implicit val t: GraphWebTemplates = templates

  /**
   * These fragments are appended to node objects. Noop is empty, so appending it leaves the map
   * unchanged and a flag only appears when it is true, never as false.
   */
  val OffNetwork = Map("effectivelyOffNetwork" -> JsBoolean(true))
  val Stubbed = Map("isStub" -> JsBoolean(true))
  val Noop = Map.empty[String, JsValue]

  implicit object EdgeGroupsFormat extends RootJsonWriter[EdgeGroups] {
    override def write(obj: EdgeGroups): JsValue = {
      // Each group becomes an object with its pk, its edge kind key and its item pks.
      def writeGroup(group: EdgeGroup) = JsObject(Map(
        "pk" -> JsString(group.meta.pk),
        "kind" -> Ast.edgeKey(group.kind).toJson,
        // An embeds group lists only its own pk
        "items" -> (if (group.kind == Edge.Embeds) JsArray(JsString(group.meta.pk))
          else SeqEdgeToFormat.write(group.edges))
      ))

      val items = obj.groups.map(writeGroup)
      JsArray(items: _*)
    }
  }

  /**
   * Merge order matters. Base fields come first, then the stub and off-network fragments, then the
   * caller's pairs, and with Map ++ the right side wins on duplicate keys. For example,
   * RequireFormat passes its own "icon", which replaces node.mask.icon.
   */
  def writeNode(node: Node, `type`: String, json: (String, JsValue)*): JsObject = {
    JsObject(Map(
      "type" -> JsString(`type`),
      "pk" -> JsString(node.pk),
      "icon" -> JsString(node.mask.icon),
      "paywall" -> (node.paywall match {
        // The paywall amount is written as a JSON string, and a node without a paywall gets null
        // rather than a missing key.
        case Some(pw) => JsString(pw.amount)
        case None => JsNull
      }),
      "source" -> SrcFormat.write(node.meta.src),
      "canvasHtml" -> JsString(NodeCanvas.render(node)),
      "traceCanvasHtml" -> JsString(TraceCanvas.render(node))
    ) ++ (if (node.isStubbed) Stubbed else Noop)
      ++ (if (NodeHelpers.effectivelyOffNetwork(node)) OffNetwork else Noop)
      ++ json.toMap[String, JsValue])
  }

  /**
   * Adds "groups" and "navHtml" after the caller's pairs, so these two keys override any caller
   * value of the same name. navHtml is null when groups.applies is empty; otherwise the nav canvas
   * is rendered from the applied nodes.
   */
  def writeNode(node: Node, `type`: String, groups: EdgeGroups, json: (String, JsValue)*): JsObject = {
    val allJson = json ++ Seq(
      "groups" -> groups.toJson,
      "navHtml" -> (if (groups.applies.nonEmpty) JsString(NavCanvas.render(groups.applies.map(_.node))) else JsNull))
    writeNode(node, `type`, allJson: _*)
  }

  implicit object EdgeToFormat extends RootJsonWriter[EdgeTo[_]] {
    /**
     * An edge is written only as the pk of its target, so clients resolve targets through the node
     * map.
     */
    override def write(obj: EdgeTo[_]) = JsString(obj.pk)
  }

  implicit object SeqEdgeToFormat extends RootJsonWriter[Seq[EdgeTo[_]]] {
    override def write(obj: Seq[EdgeTo[_]]) = JsArray(obj.map(EdgeToFormat.write): _*)
  }

  /**
   * An absent optional edge is written as null, not as a missing key.
   */
  implicit object OptEdgeToFormat extends RootJsonWriter[Option[EdgeTo[_]]] {
    override def write(obj: Option[EdgeTo[_]]): JsValue = obj match {
      case Some(e) => EdgeToFormat.write(e)
      case None => JsNull
    }
  }

  implicit object SrcFormat extends RootJsonWriter[Src] {
    override def write(obj: Src): JsValue = JsObject(Map(
      "file" -> JsString(obj.file),
      "lineNumber" -> JsNumber(obj.lineNumber),
      "media" -> (obj.media match {
        // Only gdoc media becomes an object of type and id; any other media, or none, gives null.
        case Some(src: MediaSrc.GdocSrc) => JsObject(Map(
          "type" -> JsString("gdoc"),
          "id" -> JsString(src.id)
        ))
        case _ => JsNull
      })
    ))
  }

  implicit object EdgeGroupFormat extends RootJsonWriter[EdgeGroup] {
    /**
     * Edge groups use the overload without groups, so a group's JSON has no nested groups or
     * navHtml.
     */
    override def write(obj: EdgeGroup): JsValue = writeNode(obj, "EdgeGroup")
  }

  implicit object ObjectFormat extends RootJsonWriter[Object] {
    override def write(obj: Object) = writeNode(obj, "Object", obj.edges)
  }

  implicit object StoryFormat extends RootJsonWriter[Story] {
    override def write(obj: Story) = writeNode(obj, "Story", obj.edges)
  }

  implicit object ClaimFormat extends RootJsonWriter[Claim] {
    override def write(obj: Claim) = writeNode(obj, "Claim", obj.edges)
  }

  implicit object LineFormat extends RootJsonWriter[Line] {
    /**
     * A Line lists its items as target pks under "items".
     */
    override def write(obj: Line) = writeNode(obj, "Line", "items" -> SeqEdgeToFormat.write(obj.items))
  }

  implicit object AssertFormat extends JsonWriter[Assert] {
    /**
     * "empty" is true exactly when basis is None, and "basis" is then null, so both fields carry
     * the same fact in two shapes.
     */
    override def write(obj: Assert) = writeNode(
      obj,
      "Assert",
      "kind" -> AssertKindFormat.write(obj.kind),
      "empty" -> JsBoolean(obj.basis.isEmpty),
      "basis" -> (obj.basis match {
        case Some(basis) => EdgeToFormat.write(basis)
        case None => JsNull
      })
    )
  }

  implicit object AssertKindFormat extends JsonWriter[insight.io.ast.Assert.Kind] {
    override def write(obj: insight.io.ast.Assert.Kind) = JsString(Ast.assertKey(obj))
  }

  implicit object RequireFormat extends RootJsonWriter[Require] {
    /**
     * The icon shown for a Require is the icon of the node it requires, which overrides the
     * Require's own icon.
     */
    override def write(obj: Require) = writeNode(
      obj,
      "Require",
      "icon" -> JsString(obj.required.node.mask.icon),
      "required" -> EdgeToFormat.write(obj.required)
    )
  }

  implicit object ModelFormat extends RootJsonWriter[Model] {
    override def write(obj: Model) = writeNode(obj, "Model", obj.edges)
  }

  implicit object DocFormat extends RootJsonWriter[Doc] {
    override def write(obj: Doc) = writeNode(obj, "Doc")
  }

  implicit object FaceFormat extends RootJsonWriter[Face] {
    override def write(obj: Face) = writeNode(obj, "Face", obj.edges)
  }

  implicit object SpaceFormat extends RootJsonWriter[Space] {
    override def write(obj: Space) = writeNode(obj, "Space", obj.edges)
  }

  implicit object SubjectFormat extends RootJsonWriter[Subject] {
    override def write(obj: Subject) = writeNode(obj, "Subject", obj.edges)
  }

  implicit object SequenceFormat extends RootJsonWriter[Sequence] {
    override def write(obj: Sequence) = writeNode(obj, "Sequence", obj.edges,
      "title" -> JsString(obj.title),
      "segments" -> SeqEdgeToFormat.write(obj.segments)
    )
  }

  implicit object SegmentFormat extends RootJsonWriter[Segment] {
    /**
     * A segment links back to its sequence and to its neighbours by pk. Previous or next is null
     * when None, and timeRemaining is computed from the segment by SegmentView.
     */
    override def write(obj: Segment) = writeNode(obj, "Segment", obj.edges,
      "sequence" -> EdgeToFormat.write(obj.sequence),
      "index" -> JsNumber(obj.index),
      "name" -> JsString(obj.name),
      "timeRemaining" -> JsString(SegmentView.timeRemainingFromIndex(obj)),
      "previous" -> (obj.previous match {
        case Some(edge) => EdgeToFormat.write(edge)
        case None => JsNull
      }),
      "next" -> (obj.next match {
        case Some(edge) => EdgeToFormat.write(edge)
        case None => JsNull
      })
    )
  }

  implicit object SearchFormat extends RootJsonWriter[Search] {
    override def write(obj: Search) = writeNode(obj, "Search")
  }

  implicit object ConjunctionFormat extends RootJsonWriter[Conjunction] {
    override def write(obj: Conjunction) = writeNode(obj, "Conjunction")
  }

  implicit object NodeFormat extends RootJsonWriter[Node] {
    override def write(obj: Node): JsValue = {
      // Dispatch to the writer of the concrete node type
      obj match {
        case face: Face => face.toJson
        case space: Space => space.toJson
        case subject: Subject => subject.toJson
        case obj: Object => obj.toJson
        case story: Story => story.toJson
        case claim: Claim => claim.toJson
        case line: Line => line.toJson
        case assert: Assert => assert.toJson
        case require: Require => require.toJson
        case model: Model => model.toJson
        case doc: Doc => doc.toJson
        case seq: Sequence => seq.toJson
        case seg: Segment => seg.toJson
        case search: Search => search.toJson
        case conj: Conjunction => conj.toJson
        case group: EdgeGroup => group.toJson
      }
    }
  }

  implicit object NodeDbFormat extends RootJsonWriter[Map[PathKey, Node]] {
    /**
     * Path keys become field names, and each node is written through NodeFormat's type dispatch.
     */
    def write(obj: Map[PathKey, Node]): JsValue = JsObject(obj.mapValues(NodeFormat.write))
  }

  implicit object SubnetDbFormat extends RootJsonWriter[Map[PathKey, SubnetManifest]] {
    /**
     * Reuses the companion's manifest writer, so each subnet entry includes its derived fileId.
     */
    def write(obj: Map[PathKey, SubnetManifest]): JsValue = JsObject(obj.mapValues(GraphWebJson.SubnetManifestFormat.write))
  }

  implicit object GraphFormat extends RootJsonWriter[Graph] {
    /**
     * The origin node is reduced to its pk, and "nodes" is built from renderable, not from every
     * node in the graph.
     */
    override def write(obj: Graph) = JsObject(
      "originNode" -> obj.originNode.pk.toJson,
      "originSubnet" -> obj.originSubnet.toJson,
      "originVnet" -> obj.originVnet.toJson,
      "degrees" -> obj.degrees.toJson,
      "nodes" -> obj.renderable.toJson,
      "subnets" -> obj.subnets.toJson
    )
  }

  implicit object IndexTraceFormat extends RootJsonWriter[IndexTrace] {
    /**
     * Each traced node is written as its pk and trace canvas HTML, in the order of obj.nodes.
     */
    override def write(obj: IndexTrace) = JsObject(
      "items" -> JsArray(obj.nodes.map(node => JsObject(
        "pk" -> JsString(node.pk),
        "traceCanvasHtml" -> JsString(TraceCanvas.render(node))
      )): _*)
    )
  }
}
