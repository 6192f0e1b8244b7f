/*
 * Takes a POSTed revision source on the identity host and submits it to the server's cloud under
 * the subnet and revision named in the path. The submit result is answered as JSON.
 */
package insight.graph.web.route

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.{RequestContext, Route}
import spray.json._

import insight.graph.server.GraphServer
import insight.graph.server.action.SubmitResult
import insight.graph.web.json.GraphWebJson.SubmitResultFormat
import insight.iohelp.SubnetId

object SubmitRev extends SprayJsonSupport {
  /** Stages the revision whose source is the body: POST /<subnet>/submit/<rev> on the identity host. */
  def route(server: GraphServer, ctx: RequestContext, identityHost: String, onSubmit: () => Unit): Route =
    (post & host(identityHost) & path(Segment / "submit" / Segment)) { (subnet, rev) =>
      entity(as[String]) { source =>
        // The subnet segment gains its $ prefix, so "energy" submits to "$energy".
        val result = server.cloud.submit(SubnetId(subnet), rev, source)
        // The hook runs only for a Success, so a failed compile never triggers it.
        if (result.isInstanceOf[SubmitResult.Success]) onSubmit()
        complete(result.toJson)
      }
    }
}
