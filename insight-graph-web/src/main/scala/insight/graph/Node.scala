/*
 * Wraps compiled NodeRecords as typed nodes read through one GraphClient. Node.apply picks the
 * subclass from the record's kind string. Each subclass reads its named refs (claim, items,
 * segments, ...) as EdgeTo values, and those look up their node through the client only when
 * asked. WithEdges nodes turn their edge records into EdgeGroup nodes whose pk is the owner's pk,
 * '#' and the edge key, which GraphClient.get splits to find them again. Read times and counts
 * come from the record's props through PropsHelper.
 */
package insight.graph

import scala.language.implicitConversions

import insight.compiler.{CompileError, EdgeRecord, NodeRecord}
import insight.graph.client.{GraphClient, PropsHelper}
import insight.io.{Mask, PathKey, SubnetId}
import insight.io.authors.Author
import insight.io.ast.{LinkStyle, Edge => EdgeKind}
import insight.io.manifest.{SubnetManifest, VnetManifest}
import insight.iohelp.{Ast, Path, SubnetFileId}

case class Href(url: String)

case class Paywall(amount: String)

object Flag {
  val Index = "index"
  val Home = "home"
  val Image = "image"
  val Stub = "stub"
  val Question = "question"
}

/** An edge to the node at pk, read in the same graph as the node it leaves. */
case class EdgeTo[+T <: Node](pk: PathKey, style: LinkStyle.Kind, client: GraphClient) {
  /**
   * Looks the node up through the client on every call, and the client throws a CompileError when
   * pk has no node. The cast to T is unchecked under erasure, so a wrong T only fails where the
   * node is used.
   */
  def node: T = client.node[T](pk)
}

object EdgeTo {
  /** An edge from a node to itself. */
  def identity[T <: Node](node: T): EdgeTo[T] = EdgeTo[T](node.pk, LinkStyle.EmbedInline, node.client)

  /** An edge reads as the node it leads to. */
  implicit def edgeNode[T <: Node](edge: EdgeTo[T]): T = edge.node
}

/**
 * A node, made from its compiled record and the graph it is read in: a compilation seen from one
 * vnet. Its read times and counts are the record's props.
 */
abstract class Node(val meta: NodeRecord, val client: GraphClient) extends PropsHelper(meta.props) {
  def pk: PathKey = meta.pk
  def src = meta.src
  def subnetId: SubnetId = Path.subnetId(pk)
  /**
   * Built from the node's own subnet, so a node shown from another vnet still links to its
   * subnet's page.
   */
  def href = Href(s"/${SubnetFileId(subnetId)}/pk/$pk")

  def name: String = meta.name.getOrElse("")
  /**
   * An empty name counts as none and falls back to the flattened text.
   */
  def title: String = if (name.nonEmpty) name else text.flat
  def nameText: String = title
  lazy val lead: Option[Text] = meta.lead.map(Text(_, client))
  lazy val text: Text = Text(meta.text, client)
  /**
   * Prefers the lead over the text and is always Some, even when the chosen text flattens to "".
   * Views drop that case.
   */
  def embedText: Option[String] = Some(lead.getOrElse(text).flat)

  def field(key: String): Option[String] = meta.fields.get(key)
  def flags: Set[String] = meta.flags
  def is(flag: String): Boolean = flags.contains(flag)
  def isStubbed: Boolean = is(Flag.Stub)
  def pills: Seq[String] = flags.toSeq.sorted
  def paywall: Option[Paywall] = meta.paywall.map(Paywall)

  def mask: Mask = Mask.of(meta.kind)
  def icon: String = mask.icon
  def label: String = mask.label

  /** Its own authors, and with them those of the nodes it leads to. */
  def closedAuthors: Set[Author] = meta.authors.map(Author)
  def localAttributions: Set[Author] = closedAuthors
  /**
   * Reaches one step only: each target adds its closedAuthors, not its authors. Resolving a target
   * whose pk has no node throws.
   */
  def authors: Set[Author] = closedAuthors ++ targets.flatMap(_.node.closedAuthors)

  /**
   * Duplicates are removed, so a pk linked in the text and also named by an edge gives one EdgeTo.
   * Every target gets the Ref style, whatever style it was written with.
   */
  def targets: Seq[EdgeTo[Node]] = meta.targets.distinct.map(EdgeTo[Node](_, LinkStyle.Ref, client))

  /**
   * Without "insight-db/" in the path, the whole path is kept.
   */
  def source: Map[String, Any] = Map("file" -> src.file.split("insight-db/").last, "line" -> src.lineNumber)

  def isStory: Boolean = isInstanceOf[Story]

  def subnet: SubnetManifest = client.compilation.manifests.requireSubnet(subnetId)
  /**
   * Measured against the viewing client's vnet, not the node's home vnet.
   */
  def isOffNetwork: Boolean = !client.vnet.subnets.contains(subnetId)
  /**
   * The first vnet listing this subnet, else the reserved global vnet. It can differ from
   * client.vnet.
   */
  def vnet: VnetManifest = {
    val manifests = client.compilation.manifests
    manifests.vnets.find(_.subnets.contains(subnetId)) getOrElse manifests.reserved.global
  }

  /**
   * A missing key gives Nil. ref takes the first pk, and requireRef throws a CompileError naming
   * the pk and the key.
   */
  protected def refs[T <: Node](key: String): Seq[EdgeTo[T]] = meta.refs.getOrElse(key, Nil).map(EdgeTo[T](_, LinkStyle.Ref, client))
  protected def ref[T <: Node](key: String): Option[EdgeTo[T]] = refs[T](key).headOption
  protected def requireRef[T <: Node](key: String): EdgeTo[T] = ref[T](key).getOrElse(CompileError.internal(s"$pk has no $key"))
}

object Node {
  /**
   * Lists the same fifteen kinds that apply matches.
   */
  val Kinds = Seq("Face", "Space", "Subject", "Object", "Story", "Claim", "Line", "Assert", "Require", "Model", "Doc",
    "Sequence", "Segment", "Search", "Conjunction")

  /**
   * Any other kind throws a CompileError, including "EdgeGroup", which edge-group records carry,
   * so those are never built here.
   */
  def apply(meta: NodeRecord, client: GraphClient): Node = meta.kind match {
    case "Face"        => new Face(meta, client)
    case "Space"       => new Space(meta, client)
    case "Subject"     => new Subject(meta, client)
    case "Object"      => new Object(meta, client)
    case "Story"       => new Story(meta, client)
    case "Claim"       => new Claim(meta, client)
    case "Line"        => new Line(meta, client)
    case "Assert"      => new Assert(meta, client)
    case "Require"     => new Require(meta, client)
    case "Model"       => new Model(meta, client)
    case "Doc"         => new Doc(meta, client)
    case "Sequence"    => new Sequence(meta, client)
    case "Segment"     => new Segment(meta, client)
    case "Search"      => new Search(meta, client)
    case "Conjunction" => new Conjunction(meta, client)
    case other         => CompileError.internal(s"${meta.pk}: no node kind $other")
  }
}

/** A node with edge groups. */
trait WithEdges extends Node {
  /**
   * Lazy, so each node builds its groups once, and only when asked. Each group keeps this node as
   * owner.
   */
  lazy val edges: EdgeGroups = EdgeGroups(meta.edges.map(EdgeGroup(this, _)))
}

case class EdgeGroups(groups: Seq[EdgeGroup]) {
  def nonEmpty: Boolean = groups.nonEmpty
  /**
   * Joins the edges of every group of that kind, in group order.
   */
  private def of(kind: EdgeKind.Kind) = groups.filter(_.kind == kind).flatMap(_.edges)
  def applies: Seq[EdgeTo[Node]] = of(EdgeKind.Applies)
  def extendz: Seq[EdgeTo[Node]] = of(EdgeKind.Extends)
}

trait Thing extends Node
trait Module extends Node

/** A node that relates a subject to objects. */
trait Edge extends Node {
  def predicate: String
  def objects: Seq[Node]
}

class Face(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges
class Space(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges
class Subject(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges
class Object(m: NodeRecord, c: GraphClient) extends Node(m, c) with Thing with WithEdges
class Model(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges
class Conjunction(m: NodeRecord, c: GraphClient) extends Node(m, c)

class Story(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges {
  def belongsTo: Option[EdgeTo[Node]] = ref("belongsTo")
}

class Claim(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges {
  /**
   * Scans every record of the whole compilation on each call, not only the vnet. It keeps each
   * Assert whose "claim" refs hold this pk.
   */
  def assertedBy: Seq[EdgeTo[Assert]] = client.compilation.nodes.values.toSeq
    .filter(r => r.kind == "Assert" && r.refs.get("claim").exists(_.contains(pk)))
    .map(r => EdgeTo[Assert](r.pk, LinkStyle.Ref, client))
}

class Line(m: NodeRecord, c: GraphClient) extends Node(m, c) {
  def items: Seq[EdgeTo[Node]] = refs("items")
}

class Assert(m: NodeRecord, c: GraphClient) extends Node(m, c) {
  def claim: EdgeTo[Claim] = requireRef("claim")
  def basis: Option[EdgeTo[Node]] = ref("basis")
  def kind: insight.io.ast.Assert.Kind = meta.assertKind.getOrElse(CompileError.internal(s"$pk has no kind"))
}

class Require(m: NodeRecord, c: GraphClient) extends Node(m, c) {
  def required: EdgeTo[Node] = requireRef("required")
}

class Doc(m: NodeRecord, c: GraphClient) extends Node(m, c) {
  lazy val content: Text = Text(meta.content, client)
}

class Sequence(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges {
  def segments: Seq[EdgeTo[Segment]] = refs("segments")
}

class Segment(m: NodeRecord, c: GraphClient) extends Node(m, c) with WithEdges {
  def sequence: EdgeTo[Sequence] = requireRef("sequence")
  /**
   * For the first segment this is 0, so previous lifts -1 and gives None. For the last segment,
   * next gives None the same way.
   */
  lazy val index: Int = sequence.node.segments.indexWhere(_.pk == pk)
  def previous: Option[EdgeTo[Segment]] = sequence.node.segments.lift(index - 1)
  def next: Option[EdgeTo[Segment]] = sequence.node.segments.lift(index + 1)
  /** Its length in words. */
  def length: Int = text.flat.split("\\s+").count(_.nonEmpty)
}

class Search(m: NodeRecord, c: GraphClient) extends Node(m, c) {
  def query: String = meta.query.getOrElse("")

  /** The other nodes of the vnet whose name or text holds the query, by subnet, but Conjunctions: they cannot be embedded. */
  lazy val results: Map[SubnetId, Seq[Node]] = {
    // Both sides are lowercased so matching ignores case. An empty query matches nothing.
    val q = query.toLowerCase
    // client.nodes limits the search to the vnet's subnets, and each node's text is flattened
    // again for every search.
    client.nodes.filter { n =>
      n.pk != pk && !n.isInstanceOf[Conjunction] && q.nonEmpty && (n.name.toLowerCase.contains(q) || n.text.flat.toLowerCase.contains(q))
    }.groupBy(_.subnetId)
  }
}

/** The edges of one kind from a node: a graph edge whose predicate is the kind's key. */
class EdgeGroup(owner: Node, record: EdgeRecord)
    extends Node(owner.meta.copy(pk = s"${owner.pk}#${Ast.edgeKey(record.kind)}", kind = "EdgeGroup",
      name = Some(Ast.edgeKey(record.kind)), lead = None, text = Nil, content = Nil, flags = Set.empty, authors = Set.empty,
      props = Map.empty, paywall = None, edges = Nil, refs = Map.empty), owner.client) with Edge {
  def kind: EdgeKind.Kind = record.kind
  /**
   * Each target keeps its own style, unlike Node.targets, which marks everything Ref. The group's
   * record is the owner's with pk, kind, name and content fields replaced, so src and fields stay
   * the owner's.
   */
  def edges: Seq[EdgeTo[Node]] = record.targets.map { case (target, style) => EdgeTo[Node](target, style, client) }
  def predicate: String = Ast.edgeKey(kind)
  /**
   * Resolves every target, so one missing pk makes the whole call throw.
   */
  def objects: Seq[Node] = edges.map(_.node)
}

class Conclusion(owner: Node, record: EdgeRecord) extends EdgeGroup(owner, record)

object EdgeGroup {
  def apply(owner: Node, record: EdgeRecord): EdgeGroup =
    // Concludes edges become a Conclusion, which views title "concludes" when the predicate is
    // empty.
    if (record.kind == EdgeKind.Concludes) new Conclusion(owner, record) else new EdgeGroup(owner, record)
}

case class Graph(
  originNode:   Node,
  originSubnet: SubnetManifest,
  originVnet:   VnetManifest,
  degrees:      Int,
  renderable:   Map[PathKey, Node],
  subnets:      Map[PathKey, SubnetManifest])
