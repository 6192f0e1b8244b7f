/*
 * Renders one node's view through the node canvas template, printing the node's pk when rendering
 * throws and then rethrowing the same error.
 */
package insight.graph.web.html

import insight.graph.web.GraphWebTemplates
import insight.graph.Node

object NodeCanvas {
  def render(node:Node)(implicit templates:GraphWebTemplates):String = {
    try {
      templates.nodeCanvas.render(mkView(node))
    } catch {
      case e:Throwable =>
        println("Error rendering %s".format(node.pk))
        // Rethrowing keeps the original failure for the caller; the print only records which node
        // it was.
        throw e
    }
  }
}
