/*
 * Lets a route complete with a Renderable: the implicit marshaller renders the view and sends the
 * string as text/html.
 */
package insight

import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.MediaTypes

import insight.mustache.Renderable

package object akkautils {
  /** Answers a view with its rendered page. */
  implicit val renderableMarshaller: ToEntityMarshaller[Renderable] =
    Marshaller.stringMarshaller(MediaTypes.`text/html`).compose[Renderable](_.render())
}
