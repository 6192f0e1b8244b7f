package insight.graph.web

import insight.graph._
import insight.io.ast.Edge

package object html {
  import WebContent._

  case class AssertView(assert : Assert, enablePushes : Boolean = true)
  extends NodeView
  {
    lazy val basisPush = assert.basis match {
        case Some(b) =>
          b.node match {
            // Only a basis that is a Line, on an assert that is not off-network, gives the push a
            // destination; every other case builds it without one.
            case l : Line if(!assert.isOffNetwork) => PushView.mk(assert, dest=Some(l.pk))
            case _ => PushView.mk(assert)
          }
        case None => PushView.mk(assert)
      }

    /**
     * Copies basisPush, so it keeps the same destination and differs only in its flag.
     */
    lazy val altExpand = Some(basisPush.copy(isAltExpand=true))

    override lazy val toEmbeddedPush = basisPush.copy(isEmbedded=true)

    lazy val claim = assert.claim.node
    lazy val content : Segments = textSegments(claim.text, enablePushes)

    lazy val snippet :String = WebContent.snippet(claim.text.flat)
    lazy val bigSnippet :String = WebContent.snippet(claim.text.flat, 40)

    lazy val claimPush = None

    val kind = assert.kind
    def node = assert
    override def isAssert = true

    override def embedText = Some(claim.text.flat)

    override def questionable = claim.isOffNetwork
    /**
     * claimPush is always None, so this depends only on whether the assert has a basis.
     */
    override def embeddedPushConditions = claimPush.isDefined || assert.basis.isDefined
    override def hasAddtlFocalContent = node.basis.isDefined || claim.text.hasReferences ||
                                        claim.edges.nonEmpty
  }

  object ModelView {
    val EmbeddedEdges = Set(Edge.Includes, Edge.Inserts)
  }

  case class ModelView(model: Model, enablePushes : Boolean = true)
  extends NodeView
  {
    override lazy val toEmbeddedPush = PushView.mk(model, Some(this), isEmbedded = true)
    /**
     * Falls back to anonfunSnippet5 when flatLead is None.
     */
    lazy val snippet :String = WebContent.snippet(flatLead getOrElse anonfunSnippet5)
    def node = model
    override def isModel = true

    override def embeddedPushConditions = model.edges.nonEmpty
    override def hasAddtlFocalContent = node.edges.nonEmpty || node.text.hasReferences

    lazy val applicationPushes : Seq[PushView] =
      node.edges.extendz.map(anonfunApplicationPushes5)
  }

}
