/*
 * Renders a node's mkView result through the implicit traceCanvas template, returning the output
 * string.
 */
package insight
package graph
package web
package html

object TraceCanvas {
  def render(node : Node)(implicit templates : GraphWebTemplates) : String = 
      templates.traceCanvas.render(mkView(node))
      
}
