package insight.graph.client

import scala.collection.mutable

import insight.compiler.{CompileError, Compilation}
import insight.graph._
import insight.io.PathKey
import insight.io.index.{IndexContent, IndexItem}
import insight.io.manifest.VnetManifest
import insight.iohelp.{Path, SubnetId}

/** The graph of one compilation, seen from one vnet. */
case class GraphClient(vnetId: String, compilation: Compilation) {
  val vnet: VnetManifest = compilation.manifests.vnet(vnetId).getOrElse(CompileError.internal(s"No vnet $vnetId"))

  private val read = mutable.Map.empty[PathKey, Option[Node]]

  /** The node at pk; an edge group's pk is its node's pk, '#' and its kind's key. */
  def get(pk: PathKey): Option[Node] = read.getOrElseUpdate(pk, pk.split('#') match {
    case Array(owner, _) => get(owner).toSeq.collect { case n: WithEdges => n.edges.groups }.flatten.find(_.pk == pk)
    case _               => compilation.nodes.get(pk).map(Node(_, this))
  })

  def node[T <: Node](pk: PathKey): T = get(pk).getOrElse(CompileError.internal(s"No node $pk")).asInstanceOf[T]

  /** The nodes of the vnet's subnets. */
  def nodes: Seq[Node] = compilation.nodes.keys.toSeq.sorted.filter(pk => vnet.subnets.contains(Path.subnetId(pk))).flatMap(get)

  def indexTree(subnet: String): Option[Seq[IndexItem]] = compilation.indexes.get(SubnetId(subnet))

  /** The index entries from the subnet's root down to pk. */
  def indexLine(pk: PathKey): Option[Seq[IndexContent]] = {
    def line(items: Seq[IndexItem]): Option[Seq[IndexContent]] = items.view.flatMap { item =>
      if (item.content.pk == pk) Some(Seq(item.content)) else line(item.items).map(item.content +: _)
    }.headOption
    compilation.indexes.get(Path.subnetId(pk)).flatMap(line)
  }

  def indexTrace(pk: PathKey): Option[IndexTrace] = indexLine(pk).map(line => IndexTrace(line.map(c => node[Node](c.pk))))

  /** The nodes within the given edge steps of the origin, with the edge groups of each. */
  def near(origin: Node, degrees: Int): Map[PathKey, Node] = {
    val found = mutable.LinkedHashMap(origin.pk -> origin)
    var rim = Seq(origin)
    for (_ <- 1 to degrees) {
      rim = rim.flatMap(_.targets).map(_.pk).distinct.filterNot(found.contains).flatMap(get)
      rim.foreach(n => found(n.pk) = n)
    }
    val groups = found.values.collect { case n: WithEdges => n.edges.groups }.flatten
    (found ++ groups.map(g => g.pk -> g)).toMap
  }
}

case class IndexTrace(nodes: Seq[Node])

object NodeHelpers {
  /** A node is off the network when it is, or when the node it stands for (a requirement's) is. */
  def effectivelyOffNetwork(node: Node): Boolean = node match {
    case r: Require => r.isOffNetwork || r.required.node.isOffNetwork
    case n          => n.isOffNetwork
  }
}
