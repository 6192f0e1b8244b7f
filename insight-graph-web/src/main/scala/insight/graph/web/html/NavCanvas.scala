package insight.graph.web.html

import insight.graph.web.GraphWebTemplates
import insight.graph.{Node, Sequence}

case class NavView(node: Node, canvas:NodeView, push:PushView, isLast:Boolean) {
  val isNotLast = !isLast

  /**
   * The pk targeted when the user clicks on a navigation item.
   * If we're displaying a sequence, hopping a segment isn't as
   * meaningful as hopping to the first node. If we've got a
   * specific node we're looking at, make sure we hop to the
   * node we're hovering over.
   */
  val hopPk = node match {
    // A sequence hops to its first segment, and a sequence with no segments falls back to its own
    // pk.
    case seq:Sequence =>
      seq.segments.headOption match {
        case Some(s) => s.pk
        case _ => seq.pk
      }
    case node => node.pk
  }
}

object NavCanvas {
  /**
   * Render binds the provided nodes into a canvas navigation view.
   *
   * Navigation views are horizontal scrolling windows to node views. Each node
   * is rendered in miniature form, and a quick-preview hop trail is generated.
   */
  def render(nodes:Seq[Node])(implicit templates:GraphWebTemplates): String = {
    templates.navCanvas.render(
      Map(
        "items"->nodes.zipWithIndex.map({case (node, i) =>
          val canvas = mkView(node)
          // The push reuses the miniature canvas rather than building a second view.
          val push = PushView.mk(node, Some(canvas))
          // Only the final index is marked last; for three nodes that is index 2. An empty list
          // yields no items.
          NavView(node, canvas, push, i == nodes.size - 1)
        })
      ))
  }
}
