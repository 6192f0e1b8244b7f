/*
 * Builds the graph navigator's HTML templates, choosing their file paths by environment: Local
 * reads files from the source tree under the working directory, and other environments use a bare
 * relative name. All templates are vals, so each new instance creates every one of them as it is
 * constructed.
 */
package insight.graph.web

import insight.cloud.Environment
import insight.mustache._

object GraphWebTemplates {
  val ProductionTemplateFormat = "%s.html"
  /**
   * Read from the user.dir property when this object initializes, so a local run has to start in
   * the directory that contains insight-graph-web.
   */
  val LocalTemplateFormat      = java.nio.file.Paths.get(System.getProperty("user.dir"),"insight-graph-web/src/main/html/%s.html").toString
}

case class GraphWebTemplates(environment: Environment) {

  def isDev = environment == Environment.Local

  /**
   * recompile reaches Template only in Local, since the production branch drops it. Example:
   * mk("navigator/Search") outside Local gives Template("navigator/Search.html").
   */
  private def mk(name: String, recompile: Boolean = false) =
    if (environment == Environment.Local)
      Template(GraphWebTemplates.LocalTemplateFormat.format(name), recompile = recompile)
    else
      Template(GraphWebTemplates.ProductionTemplateFormat.format(name))

  /**
   * Access and the canvas templates never set recompile, even in Local.
   */
  val access = mk("navigator/Access")

  val navigator      = mk("navigator/Navigator", recompile = isDev)
  val search         = mk("navigator/Search", recompile = isDev)
  val listPks        = mk("navigator/ListPks", recompile = isDev)
  val indexCanvas    = mk("navigator/IndexCanvas")
  val nodeCanvas     = mk("navigator/NodeCanvas")
  val pushCanvas     = mk("navigator/PushCanvas")
  val traceCanvas    = mk("navigator/TraceCanvas")
  val navCanvas      = mk("navigator/NavCanvas")
  val detailsCanvas  = mk("navigator/DetailsCanvas", recompile = isDev)
  val sidebarCanvas  = mk("navigator/SidebarCanvas", recompile = isDev)
  val focalFooter    = mk("navigator/FocalFooter", recompile = isDev)
}
