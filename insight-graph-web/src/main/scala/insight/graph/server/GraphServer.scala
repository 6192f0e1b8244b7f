package insight.graph.server

import scala.collection.concurrent.TrieMap

import insight.compiler.{CompileError, Compilation}
import insight.graph.server.action.SubmitResult
import insight.io.SubnetId

/** The compilations the web serves: the cloud's, with its staged revisions, and the mono server's. */
case class GraphServer(cloud: CloudGraph, mono: MonoGraph)

case class StagedCompilation(subnetId: SubnetId, rev: String, compilation: Compilation)

/** The live compilation of the cloud source, and the revisions submitted since, by (subnet id, rev). */
class CloudGraph(val liveCompilation: Compilation, compile: String => Either[Seq[CompileError], Compilation]) {
  private val staged = TrieMap.empty[(SubnetId, String), StagedCompilation]

  def stagedCompilation(subnetId: SubnetId, rev: String): Option[StagedCompilation] = staged.get((subnetId, rev))

  /** Compiles a revision's source and stages it; a source without the subnet fails. */
  def submit(subnetId: SubnetId, rev: String, source: String): SubmitResult =
    compile(source).filterOrElse(_.manifests.subnet(subnetId).isDefined, Seq(CompileError(s"The source holds no subnet $subnetId"))) match {
      case Left(errors) => SubmitResult.Failure(errors)
      case Right(compilation) =>
        val stage = StagedCompilation(subnetId, rev, compilation)
        staged((subnetId, rev)) = stage
        SubmitResult.Success(stage)
    }
}

/** The live compilation of the mono source, and the one staged from it, compiled anew on request. */
class MonoGraph(compile: () => Compilation) {
  val liveCompilation: Compilation = compile()
  @volatile private var staged = liveCompilation

  def stagedCompilation(recompile: Boolean): Compilation = {
    if (recompile) staged = compile()
    staged
  }
}
