/*
 * Holds the web's deployment settings and the traits that page code mixes in. An Environment and a
 * static-bundle version travel with per-page data in CloudState, and CloudAssets turns them into
 * bundle URLs.
 */
package insight.cloud

import akka.http.scaladsl.model.{ErrorInfo, IllegalRequestException, StatusCodes}
import akka.http.scaladsl.server.RequestContext

sealed trait Environment

object Environment {
  case object Local extends Environment
  case object Production extends Environment
}

/** Throws what akka-http answers with the status and the message. */
object CloudError {
  def notFound(): Nothing = throw IllegalRequestException(StatusCodes.NotFound)
  def forbidden(msg: String): Nothing = throw IllegalRequestException(StatusCodes.Forbidden, new ErrorInfo(msg, ""))
}

case class CloudState[T](environment: Environment, staticVersion: String, data: T) {
  /**
   * Just another name for data.
   */
  def templates: T = data
}

trait CloudAssets {
  def staticVersion: String
  def environment: Environment

  /** The URL of a static bundle of this version. */
  def versioned(name: String): String = environment match {
    // Production serves bundles from the CDN host by a protocol-relative URL. Every other
    // environment uses the site's own path, so version "v2" and name "app.js" give
    // "/static/v2/app.js".
    case Environment.Production => s"//static.cdn-host.example/$staticVersion/$name"
    case _                      => s"/static/$staticVersion/$name"
  }
}

trait CloudUris {
  def ctx: RequestContext
}
