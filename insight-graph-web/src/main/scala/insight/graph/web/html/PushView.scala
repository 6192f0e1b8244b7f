/*
 * Bundles a node with its key, view, icon and display flags; the companion's mk fills these from
 * the node.
 */
package insight
package graph
package web
package html

import scala.reflect._

case class PushView(
  pk: String,
  node: Node,
  canvas: NodeView,
  icon: String,
  isEmbedded: Boolean = false,
  isAltExpand: Boolean = false) {

  def isOffNetwork = this.node.isOffNetwork
  def isOnNetwork = !isOffNetwork

  /**
   * None for on-network nodes; otherwise pairs pk, which mk may have taken from dest, with the
   * node's vnet.
   */
  lazy val offNetworkDest = if (isOffNetwork) Some(OffNetworkDestination(pk, node.vnet)) else None

  /**
   * True only when the node is a Sequence.
   */
  lazy val isDiscontinuous = node match {
    case s: Sequence => true
    case _           => false
  }

  val canvasOverrides = Map(
    "hasAddtlFocalContent" -> true,
    "showAddtlFocalContentPlus" -> false)

}

object PushView {
  import insight.io._
  def mk[T <: Node](
    node: T,
    view: Option[NodeView] = None,
    dest: Option[PathKey] = None,
    isEmbedded: Boolean = false)(implicit ct: ClassTag[T]): PushView = {
    // dest replaces the node's own pk; a missing view comes from mkView; isAltExpand stays false.
    PushView(dest.getOrElse(node.meta.pk),
      node,
      view.getOrElse(mkView(node)),
      node.mask.icon,
      isEmbedded = isEmbedded)
  }
}
