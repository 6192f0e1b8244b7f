/*
 * Serves three paths keyed by a subnet segment and a node key. Details and sidebar look the node
 * up, fetch the nodes named by its index line as context and render them through views.details
 * with a chosen canvas template; trace returns the node's index trace as JSON. A missing node or
 * trace throws CloudError.notFound. DetailsView resolves the template selector in DetailsData
 * against the templates in CloudState.
 */
package insight.graph.web.route

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{RequestContext, Route}
import spray.json._

import insight.akkautils._
import insight.cloud.{CloudError, CloudState}
import insight.graph.Node
import insight.graph.client.GraphClient
import insight.graph.web.{GraphWebTemplates, GraphWebViews}
import insight.graph.web.html._
import insight.graph.web.json.GraphWebJson
import insight.io.ast._
import insight.io.index._
import insight.mustache._

object Details extends SprayJsonSupport with DefaultJsonProtocol {
	def route(views: GraphWebViews, graph: GraphClient, json: GraphWebJson, ctx: RequestContext): Route =
		path(Segment / "details" / Segment) { (subnet: String, pk: String) =>
			graph.get(pk) match {
				case None => throw CloudError.notFound
				// Context keeps index-line order, and a missing index line gives an empty context,
				// so the node still renders alone.
				case Some(node) => complete(views.details(DetailsData(node, graph.indexLine(pk).getOrElse(Nil).foldLeft(Seq.empty[Node]) {
					(l: Seq[Node], i: IndexContent) => l :+ graph.node[Node](i.pk)
				}, _.detailsCanvas)))
			}
		} ~
		path(Segment / "trace" / Segment) { (subnet: String, pk: String) =>
			graph.indexTrace(pk) match {
				case None => throw CloudError.notFound
				case Some(trace) => complete(trace.toJson(json.IndexTraceFormat))
			}
		} ~
		path(Segment / "sidebar" / Segment) { (subnet: String, pk: String) =>
			graph.get(pk) match {
				case None => throw CloudError.notFound
				// skips the first index entry and the requested node itself
				case Some(node) => complete(views.details(DetailsData(node, graph.indexLine(pk).getOrElse(Nil).drop(1).foldLeft(Seq.empty[Node]) {
					(l: Seq[Node], i: IndexContent) => if (i.pk == pk) l else l :+ graph.node[Node](i.pk)
				}, _.sidebarCanvas)))
			}
		}
}

case class DetailsData(node: Node, context: Seq[Node], template: GraphWebTemplates ⇒ Template)

case class DetailsView(data: DetailsData)(state: CloudState[GraphWebTemplates], ctx: RequestContext) extends Renderable {
	/**
	 * Applying the stored selector here is what lets details and sidebar share this view yet use
	 * detailsCanvas or sidebarCanvas.
	 */
	def template = data.template(state.templates)
	
	val subnet = new SubnetView(data.node.subnet, false)
	val node = mkView(data.node)
	val context = data.context map (EmbedView.mk(_, LinkStyle.EmbedInline))
	/**
	 * Same embed views as context, with the last index entry first.
	 */
	val orderedContext = context.reverse
	
	val icon = node.icon
	/**
	 * Asserts and claims get no title, and a segment shows the title of the node behind its
	 * sequence instead of its own.
	 */
	val title = node match {
		case _:AssertView ⇒ None
		case _:ClaimView ⇒ None
		case n:SegmentView ⇒ Some(n.node.sequence.node.title)
		case _ ⇒ Some(node.title)
	}
	val text = node.embedText
}
