/*
 * Serves the search page on GET for the paths "search" and "home", and both paths render the same
 * page. The page data pairs the network manifest's system subnet with its featured subnets, which
 * are looked up in the graph client's compiled manifests. SearchView adapts that data for the
 * search template. It wraps each featured subnet in a SubnetView carrying a row-end flag and takes
 * the asset version, environment and template from the cloud state.
 */
package insight.graph.web.route

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{RequestContext, Route}
import insight.akkautils._
import insight.cloud._
import insight.graph.client.GraphClient
import insight.graph.web._
import insight.io.manifest._
import insight.iohelp._
import insight.mustache._
import spray.json.DefaultJsonProtocol

object Search
    extends SprayJsonSupport
    with DefaultJsonProtocol {

  def route(views: GraphWebViews, graph: GraphClient, ctx: RequestContext, vnet: VnetManifest): Route = {

    def render() = {

      val subnet = Manifests.systemSubnet(vnet)

      val featured: Option[Seq[SubnetManifest]] =
        // When featuredSubnets is None, featured stays None rather than an empty sequence.
        vnet.featuredSubnets.map(_.map(graph.compilation.manifests.requireSubnet))

      val data = SearchData(vnet, subnet, featured)

      complete(views.search(data))
    }

    get {
      path("search") {
        render()
      } ~
        path("home") {
          render()
        }
    }
  }
}

case class SearchData(vnet: VnetManifest, subnet: SubnetManifest, featured: Option[Seq[SubnetManifest]])

case class SubnetView(subnet: SubnetManifest, endsRow: Boolean) {
  /**
   * The leading character is dropped here, while href passes the full id to SubnetFileId.
   */
  val id         = subnet.id.drop(1)
  val fileId     = id
  val name       = subnet.name
  val lead       = subnet.lead
  val logo       = subnet.theme.logo
  val theme      = subnet.theme
  val logoLetter = subnet.name.head
  val href       = f"/${SubnetFileId(subnet.id)}"
}

case class SearchView(data: SearchData)(state: CloudState[GraphWebTemplates], val ctx: RequestContext)
    extends CloudAssets
    with CloudUris
    with Renderable {

  def staticVersion: String = state.staticVersion

  def environment: Environment = state.environment

  def template: Template = state.templates.search

  val subnet             = data.subnet
  /**
   * This is true even for Some of an empty sequence.
   */
  val hasFeaturedSubnets = data.featured.isDefined

  // Every third subnet closes a row of the grid.
  val subnets = data.featured.getOrElse(Nil).zipWithIndex.map {
    // Five subnets get the flags false, false, true, false, false.
    case (sn, i) => SubnetView(sn, (i + 1) % 3 == 0)
  }

  val networkName = subnet.name

  val pageTitle = subnet.name

  val jsBundle  = versioned("Search.bundle.js")
  val cssBundle = versioned("Navigator.bundle.css")
}
