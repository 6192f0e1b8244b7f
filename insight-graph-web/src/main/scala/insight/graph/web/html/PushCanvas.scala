/*
 * Renders a node's mkView result through the implicit pushCanvas template, returning the output
 * string.
 */
package insight
package graph
package web
package html

object PushCanvas {
  def render(node : Node)(implicit templates : GraphWebTemplates) : String = 
      templates.pushCanvas.render(mkView(node))
      
}
