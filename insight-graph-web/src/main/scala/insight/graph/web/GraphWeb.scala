/*
 * Picks the vnet and compilation that serve a graph page from the request host, then runs a fixed
 * chain of page routes against a client built for that vnet. The companion holds the host lists
 * and staging host patterns. The public route prepares views and JSON for each request and wraps
 * routing in a compile-error handler. Host branches are tried in order (staging, identity, mono,
 * any other host), and each resolved branch ends in the private route holding the page routes.
 */
package insight.graph.web

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.server.Directive1
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.RequestContext
import akka.http.scaladsl.server.Route

import insight.cloud._
import insight.compiler.CompileError
import insight.graph.client.{GraphClient, GraphClientFactory}
import insight.graph.server.GraphServer
import insight.graph.web.json.GraphWebJson
import insight.graph.web.route._
import insight.io.authors.Author
import insight.io.manifest.VnetManifest
import insight.iohelp.SubnetId
import insight.lab.Lab

object GraphWeb {
  val WhatIsHosts = Set("glossary-app.example", "glossary-test.example")
  val LocalIdentityHost = "local.identity.example"
  val ProdIdentityHost = "identity.example"

  val LocalMonoHosts = Seq("mono-test.example", "glossary-test.example", "apps-test.example", "customer-test.example")
  val ProdMonoHosts = Seq("mono-app.example", "glossary-app.example")

  val IdentityHosts = Seq(LocalIdentityHost, ProdIdentityHost)
  /**
   * Parsed as (LocalMonoHosts ++ ProdMonoHosts) :+ "partner-test.example", giving seven hosts.
   */
  val MonoHosts = LocalMonoHosts ++ ProdMonoHosts :+ "partner-test.example"

  /**
   * The single capture group is the stage key that host() hands to the staging branch, e.g.
   * "staging-blog-main-42.local.identity.example" yields "blog-main-42".
   */
  val LocalStagingHost = "^staging-([a-zA-Z0-9-]+).local.identity.example$".r
  val ProdStagingHost = "^staging-([a-zA-Z0-9-]+).identity.example$".r

  /**
   * Compared against the subnet id built from the first path segment, so these paths pass
   * validRoute for any vnet.
   */
  val NonSubnetIdRoutes = Set("$search", "$home")
}

import GraphWeb._
case class GraphWeb(
  extractAuthor:   Directive1[Option[Author]],
  server:          GraphServer,
  mkClient:        GraphClientFactory,
  partialViews:    GraphWebViews.PartialViewFactory,
  partialJson:     GraphWebJson.PartialJsonFactory,
  onSubmit:        () ⇒ Unit,
  env:             Environment)
    extends Serializable {

  /**
   * Every environment other than Production uses the local staging pattern and identity host.
   */
  val (stagingHost, identityHost) = env match {
    case Environment.Production ⇒ (ProdStagingHost, ProdIdentityHost)
    case _                      ⇒ (LocalStagingHost, LocalIdentityHost)
  }

  def route(lab:      Lab): Route = extractRequestContext { ctx ⇒
    // Templates are reloaded on every request when running locally
    val views = if (env == Environment.Local) partialViews(ctx).reload() else partialViews(ctx)
    // Built from the templates of the views just created, so a local reload also reaches the JSON
    // output.
    val json = partialJson(views.state.templates)
    // Turns CompileErrors thrown anywhere in the host branches or page routes into responses.
    handleExceptions(CompileErrorHandler.handle) {
      this.route(ctx, views, json, lab)
    }
  }

  def route(ctx:      RequestContext, views: GraphWebViews, json: GraphWebJson, lab: Lab): Route = {

    // Only the mono branch reads this, passing its negation when it picks a staged compilation.
    val isXhr = ctx.request.headers.exists { h ⇒ h.name == "X-Requested-With" && h.value == "XMLHttpRequest" }

    ctx.request.uri.path match {
      // "/" alone or an empty path has no first segment and falls to the reject below.
      case Uri.Path.Slash(Uri.Path.Segment(pathHead, _)) ⇒
        val routeSubnetId = SubnetId(pathHead)

        host(stagingHost) { stageKey ⇒
          // A staged request
          val split = stageKey.split('-')
          val stagedSubnetName = split.dropRight(1).mkString("-")
          val rev = split.lastOption getOrElse CloudError.notFound

          val stagedSubnetId = SubnetId(stagedSubnetName)

          server.cloud.stagedCompilation(stagedSubnetId, rev) match {
            case None ⇒ complete(StatusCodes.NotFound)
            case Some(staged) ⇒
              val subnet = staged.compilation.manifests.requireSubnet(stagedSubnetId)
              val vnet = staged.compilation.manifests.vnet(VnetManifest.identity(stagedSubnetId))
                .getOrElse(CompileError.internal(f"No identity vnet found for $stagedSubnetId"))
              val client = mkClient(vnet.id, staged.compilation)
              extractAuthor { authorOpt ⇒
                // Anonymous users are never authorized; a signed-in user passes when the subnet
                // lists no authorizations or lists their username.
                val isAuthorized = authorOpt.exists { a ⇒ subnet.authorizations.isEmpty || subnet.authorizations.contains(a.username) }
                if (isAuthorized) this.route(ctx, views, json, client, vnet, lab)
                else CloudError.forbidden(f"You are not authorized to view this draft. \n\nPlease ask the owner for access to this project.\n\n")
              }
          }
        } ~
          host(IdentityHosts: _*) {
            // Without an author, only POST requests get through.
            extractAuthor { authorOpt ⇒
              // The latest compilation of the global vnet
              if (authorOpt.isEmpty && ctx.request.method != akka.http.scaladsl.model.HttpMethods.POST) CloudError.forbidden(f"Please sign in to view this project\n\n")
              else {
                val comp = server.cloud.liveCompilation
                val vnet = comp.manifests.reserved.global
                val client = mkClient(vnet.id, comp)
                this.route(ctx, views, json, client, vnet, lab)
              }
            }
          } ~
          host(MonoHosts: _*) {
            // The request is coming from the monolithic server
            extractHost { name ⇒
              // Outside production a staged mono compilation is used, passed true for requests
              // that are not XHR.
              val comp = if (env == Environment.Production) server.mono.liveCompilation else server.mono.stagedCompilation(!isXhr)

              comp.manifests.vnetByHost(name) match {
                // Rejecting lets the following user-domain branch try this host.
                case None ⇒ reject
                case Some(vnet) ⇒
                  if (!validRoute(vnet, routeSubnetId, pathHead)) CloudError.notFound()
                  else this.route(ctx, views, json, mkClient(vnet.id, comp), vnet, lab)
              }
            }
          } ~
          extractHost { name ⇒
            // The request is coming from a user domain

            val cloudComp = server.cloud.liveCompilation
            // A cloud match needs both a vnet for the host and the path's subnet somewhere in the
            // cloud compilation; the subnet need not belong to that vnet.
            val cloudVnet = cloudComp.manifests.vnetByHost(name)
            val cloudSubnet = cloudComp.manifests.subnet(routeSubnetId)

            val monoComp = server.mono.liveCompilation
            val monoVnet = monoComp.manifests.vnetByHost(name)
            val monoSubnet = monoComp.manifests.subnet(routeSubnetId)

            // First search for matching vnet in cloud, then mono
            val result = (for {
              v ← cloudVnet
              _ ← cloudSubnet
            } yield (cloudComp, v)) orElse (for {
              v ← monoVnet
              if validRoute(v, routeSubnetId, pathHead)
            } yield (monoComp, v))

            result match {
              case None                       ⇒ reject
              case Some((comp, vnet)) ⇒
                // Checked again here, so a cloud match whose path fails validRoute is rejected
                // without falling back to mono.
                if (!validRoute(vnet, routeSubnetId, pathHead)) reject
                else this.route(ctx, views, json, mkClient(vnet.id, comp), vnet, lab)
            }
          }

      case _ ⇒ reject
    }
  }

  // The path head must name a subnet or a route of the vnet, or a route that needs no subnet
  private def validRoute(vnet: VnetManifest, routeSubnetId: String, pathHead: String): Boolean =
    // For path "/$search/x", the head "$search" passes even when the vnet has no such subnet or
    // route.
    vnet.subnets.contains(routeSubnetId) || vnet.routes.contains(pathHead) || NonSubnetIdRoutes.contains(routeSubnetId)

  // The page routes served for a resolved vnet
  private def route(ctx: RequestContext, views: GraphWebViews, json: GraphWebJson, client: GraphClient, vnet: VnetManifest, lab: Lab): Route = {
    // Alternatives are tried in this order, and the first route that accepts the request answers
    // it.
    SubmitRev.route(server, ctx, identityHost, onSubmit) ~
      Search.route(views, client, ctx, vnet) ~
      Index.route(views, client, ctx) ~
      FocalFooter.route(views, client, ctx) ~
      Details.route(views, client, json, ctx) ~
      Navigator.route(ctx, views, json, client, vnet, lab)
  }
}
