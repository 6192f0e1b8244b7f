// Stand-in for the sign-in service: the signed-in author is the username in the cookie "author".
// It asks for no password; a cookie with an empty value is no sign-in.
package insight.signin

import akka.http.scaladsl.server.Directive1
import akka.http.scaladsl.server.Directives.optionalCookie

import insight.io.authors.Author

object SignIn {
  val extractAuthor: Directive1[Option[Author]] = optionalCookie("author").map(_.filter(_.value.nonEmpty).map(cookie => Author(cookie.value)))
}
