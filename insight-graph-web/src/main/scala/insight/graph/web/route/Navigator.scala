/*
 * Serves the graph navigator as GET routes: a node's page by pk, a list of one subnet's pks, and a
 * vnet's named routes mapped onto node pages. A node page fetches the node and its neighbours
 * within Degrees steps from the graph client, builds a Graph and turns it into JSON with the given
 * formats. An XHR gets that JSON; a browser gets the navigator template with the JSON embedded.
 * NavigatorView and ListPkView are the Renderable models whose members the mustache templates
 * read.
 */
package insight.graph.web.route

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{RequestContext, Route}
import spray.json._

import insight.akkautils._
import insight.cloud.{CloudAssets, CloudError, CloudState, Environment}
import insight.graph.{Graph, Node}
import insight.graph.client.GraphClient
import insight.graph.web.{GraphWebTemplates, GraphWebViews}
import insight.graph.web.html.NodeCanvas
import insight.graph.web.json.GraphWebJson
import insight.io.PathKey
import insight.io.manifest.VnetManifest
import insight.iohelp.SubnetId
import insight.lab.Lab
import insight.mustache._

object Navigator extends SprayJsonSupport {
  /** The edge steps from the origin that a page's graph holds. */
  val Degrees = 2

  def route(ctx: RequestContext, views: GraphWebViews, json: GraphWebJson, client: GraphClient, vnet: VnetManifest, lab: Lab): Route = {

    // An unknown pk ends in CloudError.notFound(). Otherwise the nearby nodes are fetched once and
    // feed both the graph and its map of subnets.
    def page(pk: PathKey): Route = client.get(pk) match {
      case None => CloudError.notFound()
      case Some(node) =>
        val renderable = client.near(node, Degrees)
        // The last argument maps each nearby node's subnet id to its subnet, so a graph can span
        // several subnets. If an id repeats, toMap keeps the last entry.
        val graph = Graph(node, node.subnet, vnet, Degrees, renderable, renderable.values.map(n => n.subnetId -> n.subnet).toMap)
        val graphJson = graph.toJson(json.GraphFormat)
        // Only the exact value XMLHttpRequest selects JSON. Any other value, or no header, gets
        // the HTML page carrying the compact JSON.
        optionalHeaderValueByName("X-Requested-With") {
          case Some("XMLHttpRequest") => complete(graphJson)
          case _                      => complete(views.graphNav(NavData(node, graphJson.compactPrint)))
        }
    }

    get {
      // The first segment is ignored and only the pk picks the node, so /x/pk/$energy:home and
      // /energy/pk/$energy:home show the same page.
      path(Segment / "pk" / Segment) { (_, pk) =>
        page(pk)
      } ~
        path(Segment / "pks") { subnet =>
          // A bare name gains its $ prefix, so "energy" lists the nodes whose subnetId is
          // "$energy".
          val subnetId = SubnetId(subnet)
          if (client.compilation.manifests.subnet(subnetId).isEmpty) CloudError.notFound()
          complete(views.listPks(ListPkData(subnetId, client.nodes.filter(_.subnetId == subnetId))))
        } ~
        path(Segment) { name =>
          // A name the vnet doesn't route is rejected rather than answered, which leaves the
          // request to any other route.
          vnet.routes.get(name).map(page).getOrElse(reject)
        }
    }
  }
}

case class NavData(node: Node, graphJson: String)

case class NavigatorView(data: NavData, state: CloudState[GraphWebTemplates], ctx: RequestContext) extends CloudAssets with Renderable {
  def staticVersion: String = state.staticVersion
  def environment: Environment = state.environment
  def template: Template = state.templates.navigator

  val pageTitle = data.node.title
  val canvasHtml = NodeCanvas.render(data.node)(state.templates)
  val graphJson = data.graphJson

  val jsBundle  = versioned("Navigator.bundle.js")
  val cssBundle = versioned("Navigator.bundle.css")
}

case class ListPkData(subnetId: String, nodes: Seq[Node])

case class ListPkView(data: ListPkData, state: CloudState[GraphWebTemplates], ctx: RequestContext) extends Renderable {
  def template: Template = state.templates.listPks

  val subnetId = data.subnetId
  val nodes = data.nodes
}
