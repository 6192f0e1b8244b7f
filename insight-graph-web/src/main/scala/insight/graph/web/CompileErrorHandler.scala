package insight.graph.web

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.Directives.complete
import akka.http.scaladsl.server.ExceptionHandler
import insight.compiler.CompileError

object CompileErrorHandler {
  /**
   * Only CompileError is matched, and it is answered with its message; other exceptions are not
   * handled here.
   */
  def handle: ExceptionHandler = ExceptionHandler { case err: CompileError =>
    complete(StatusCodes.InternalServerError, err.getMessage)
  }
}
