package insight.graph.web

import insight.graph._
import insight.graph.web.html.{PushView, WebContent}

package object html {

  case class ClaimView(
      claim: Claim,
      enablePushes: Boolean = true
  ) extends NodeView {

    /**
     * Lazy, so it is built at most once per view and only when requested.
     */
    lazy val toEmbeddedPush: PushView = PushView.mk(claim, Some(this), isEmbedded = true)

    override def embeddedPushConditions: Boolean =
      // Offer an embedded push only when the claim has references, edges or asserters to show.
      claim.text.references.nonEmpty || claim.edges.nonEmpty || claim.assertedBy.nonEmpty

    override def hasAddtlFocalContent: Boolean = node.edges.nonEmpty || node.text.hasReferences

    lazy val content: WebContent.Segments = WebContent.textSegments(claim.text, enablePushes)

    lazy val snippet    = WebContent.snippet(claim.text.flat)
    lazy val bigSnippet = WebContent.snippet(claim.text.flat, count = 40)

    def node: Claim = claim

    override def isClaim: Boolean = true
  }

  case class LineView(
      line: Line,
      enablePushes: Boolean
  ) extends NodeView {

    lazy val toEmbeddedPush: PushView = PushView.mk(line, Some(this), isEmbedded = true)

    override def embeddedPushConditions: Boolean = line.items.nonEmpty

    val traceWithName              = isNamed
    /**
     * Exactly one trace flag is true: the name when named, the snippet otherwise.
     */
    val traceWithSnippet           = !traceWithName
    override def hasAddtlFocalContent: Boolean =
      line.items.nonEmpty || line.text.hasReferences

    lazy val snippet: String       = WebContent.snippet(
      flatLead.getOrElse(anonfunSnippet4)
    )
    def node: Line                 = line
    override def isLine: Boolean   = true
  }
}
