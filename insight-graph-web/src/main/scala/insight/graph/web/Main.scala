/*
 * Builds the web service from the config under insight.graph.web and serves it with akka-http.
 * graphWeb compiles the cloud and mono sources once at startup and wraps them in a GraphServer. It
 * hands GraphWeb the sign-in extractor, a client factory, the view and JSON builders and the
 * submit callback. main binds the route and then blocks until the actor system ends.
 */
package insight.graph.web

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import com.typesafe.config.{Config, ConfigFactory}

import insight.cloud.{CloudState, Environment}
import insight.compiler.InsightCompiler
import insight.graph.client.GraphClient
import insight.graph.server.{CloudGraph, GraphServer, MonoGraph}
import insight.graph.web.json.GraphWebJson
import insight.lab.Lab
import insight.signin.SignIn

object Main {

  /** The service as the settings make it: both sources compiled and every part joined. */
  def graphWeb(config: Config, onSubmit: () => Unit): GraphWeb = {
    val settings = config.getConfig("insight.graph.web")
    // Only the exact string "Production" selects production. Any other value, or a different case,
    // gives Local.
    val env = if (settings.getString("environment") == "Production") Environment.Production else Environment.Local
    val monoSource = settings.getString("mono-source")
    val server = GraphServer(
      new CloudGraph(InsightCompiler.compileFile(settings.getString("cloud-source")), InsightCompiler.compile(_)),
      new MonoGraph(() => InsightCompiler.compileFile(monoSource)))
    GraphWeb(
      SignIn.extractAuthor,
      server,
      GraphClient(_, _),
      GraphWebViews.partial(CloudState(env, settings.getString("static-version"), GraphWebTemplates(env))),
      GraphWebJson.partial(),
      onSubmit,
      env)
  }

  def main(args: Array[String]): Unit = {
    val config = ConfigFactory.load()
    implicit val system: ActorSystem = ActorSystem("insight-graph-web", config)
    val web = graphWeb(config, () => system.log.info("A revision was submitted and staged"))
    val port = config.getInt("insight.graph.web.port")
    // Binds to localhost only, so the port is reachable from this host alone.
    Http().newServerAt("localhost", port).bind(web.route(new Lab))
    system.log.info(s"insight-graph-web (${web.env}) listening on localhost:$port")
    // Keeps the main thread alive until the actor system terminates.
    Await.result(system.whenTerminated, Duration.Inf)
  }
}
