/*
 * The outcome of submitting a revision: the staged compilation, or its compile errors.
 */
package insight.graph.server.action

import insight.compiler.CompileError
import insight.graph.server.StagedCompilation

sealed trait SubmitResult

object SubmitResult {
  case class Success(staged: StagedCompilation) extends SubmitResult
  case class Failure(errors: Seq[CompileError]) extends SubmitResult
}
