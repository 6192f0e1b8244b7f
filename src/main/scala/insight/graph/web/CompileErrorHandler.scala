package insight.graph.web

import akka.http.scaladsl.server.ExceptionHandler
import insight.compiler.CompileError

object CompileErrorHandler {
  /**
   * Only CompileError is matched, and it is rethrown unchanged; other exceptions are not handled
   * here.
   */
  def handle: ExceptionHandler = ExceptionHandler { case err: CompileError =>
    { throw err }
  }
}
