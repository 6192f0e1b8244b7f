/*
 * Serves the index tree of a subnet at the path "<subnet>/index" and wraps each index item for
 * template rendering. Child items are wrapped recursively, so templates read plain fields on every
 * level.
 */
package insight.graph.web.route

import insight.graph.client.{GraphClient, PropsHelper}
import insight.akkautils._
import insight.cloud.{CloudError, CloudState}
import insight.graph.web.{GraphWebTemplates, GraphWebViews}
import insight.io.index.{IndexItem, IndexStyle}
import insight.iohelp.Path
import insight.mustache._
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.{RequestContext, Route}
import akka.http.scaladsl.server.Directives._
import spray.json.DefaultJsonProtocol

object Index extends SprayJsonSupport with DefaultJsonProtocol {
  def route(views:GraphWebViews, graph:GraphClient, ctx: RequestContext):Route =
    path(Segment / "index") { subnet =>
      // The system subnet skips the graph lookup and renders an empty index.
      if(subnet == Path.SystemSubnetId) {
        complete(views.index(Nil))
      }
      else {
        graph.indexTree(subnet) match {
          // When the graph has no tree for the subnet, the request fails as not found instead of
          // rendering an empty page.
          case None => throw CloudError.notFound()
          case Some(items) => complete(views.index(items))
        }
      }
    }
}

case class IndexItemView(item: IndexItem) {
  val pk = item.content.pk
  val text = item.content.text

  val icon = item.content.mask.icon

  val isText = item.content.style == IndexStyle.Text
  /**
   * Any style other than Text counts as a name.
   */
  val isName = !isText
  val isStub = item.content.isStub
  val hasIndexItems = item.items.nonEmpty

  val props = PropsHelper(item.content.props)

  /**
   * Wraps the children recursively when the view is built, so a leaf gets an empty list.
   */
  val items = item.items.map(IndexItemView)
}

case class IndexView(items:Seq[IndexItem])(implicit state:CloudState[GraphWebTemplates], ctx:RequestContext) extends Renderable {
  def template: Template = state.templates.indexCanvas

  /**
   * Wraps only the top-level items; deeper levels come from IndexItemView.
   */
  val index = items map IndexItemView
}
