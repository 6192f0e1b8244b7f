/*
 * Serves a node's footer as JSON. The route looks the node up by the second path segment and
 * gathers its local attributions and index lineage into FocalFooterData. The views then build a
 * FocalFooterView, which the implicit writer turns into a cache key plus rendered HTML. The view's
 * template flags come from the node's media and its subnet's drive folder.
 */
package insight.graph.web.route

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.Directives.{complete, path, Segment, _segmentStringToPathMatcher}
import akka.http.scaladsl.server.RequestContext
import spray.json.{DefaultJsonProtocol, JsObject, JsString, RootJsonWriter, enrichAny}
import insight.io.ast.MediaSrc.GdocSrc
import insight.io.authors.Author
import insight.io.index.IndexContent
import insight.mustache._
import insight.cloud.{ CloudError, CloudState }
import insight.graph.Node
import insight.graph.client.GraphClient
import insight.graph.web.{ GraphWebTemplates, GraphWebViews }

object FocalFooter extends SprayJsonSupport with DefaultJsonProtocol {

  implicit object FocalFooterFormat extends RootJsonWriter[FocalFooterView] {
    override def write(obj: FocalFooterView) =
      JsObject(
        "cacheKey" -> JsString(obj.data.cacheKey),
        "html" -> JsString(obj.render())
      )
  }

  def route(views: GraphWebViews, graph: GraphClient, ctx: RequestContext) =
    path(Segment / "footer" / Segment) { (net, pk) ⇒
      graph.get(pk) match {
        // A missing node throws CloudError.notFound instead of completing the request.
        case None ⇒ throw CloudError.notFound
        case Some(node) ⇒
          // A node with no index line gets an empty lineage rather than failing.
          val data = FocalFooterData(node, node.localAttributions, graph.indexLine(pk) getOrElse Nil)
          complete {
            views.focalFooter(data).toJson
          }
      }
    }
}

case class FocalFooterData(node: Node, authors: Set[Author], lineage: Seq[IndexContent]) {
  /**
   * Joins usernames with commas, then the lineage hash and media hash, e.g. authors a and b give
   * "a,b:<hash>:<hash>". Username order follows the Set's iteration order.
   */
  def cacheKey = "%s:%s:%s".format(authors map { _.username } mkString ",", lineage.hashCode, node.src.media.hashCode)
}

case class ContextItemView(item: IndexContent) {
  val pk = item.pk
  val text = item.text
  val icon = item.mask.icon
}

object FocalFooterView {
  val GdocFormat = "https://docs.google.com/document/d/%s/edit#"
  val GdriveFormat = "https://drive.google.com/drive/folders/%s"
}

case class FocalFooterView(data: FocalFooterData)(state: CloudState[GraphWebTemplates], ctx: RequestContext) extends Renderable {

  def template: Template = state.templates.focalFooter

  val hasAuthors = data.authors.nonEmpty
  val authors = data.authors
  /**
   * Lineage is reversed, so the last index entry is listed first.
   */
  val context = data.lineage.reverse map ContextItemView

  val media = data.node.src.media
  val hasMedia = media.isDefined

  /**
   * Only Google Docs sources get a link. Other media yield an empty string even though hasMedia is
   * true.
   */
  val mediaUrl = media match {
    case Some(src: GdocSrc) ⇒ FocalFooterView.GdocFormat.format(src.id)
    case _ ⇒ ""
  }

  val driveUrl = data.node.subnet.gdrive map { FocalFooterView.GdriveFormat.format(_) }

  // Navigation actions currently have media dependency
  val hasAdd = hasMedia
  val hasEdit = hasMedia
  val hasDispute = hasMedia
  val hasDiscuss = hasMedia
  /**
   * Contribution stays available without media when the subnet has a drive folder.
   */
  val hasContrib = hasMedia || driveUrl.isDefined
}
