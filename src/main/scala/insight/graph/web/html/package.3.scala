// Document and sequence views, with their lazily computed push, snippet and content parts.
package insight.graph.web

import insight.graph._

package object html {

  case class DocView(doc: Doc, enablePushes: Boolean = true) extends NodeView {
    type NodeType = Doc
    def node = doc
    override def isDoc = true

    lazy val toEmbeddedPush: PushView =
      PushView.mk(doc, isEmbedded = true)

    /**
     * The fallback runs only when flatLead is empty.
     */
    lazy val snippet: String = WebContent.snippet(flatLead getOrElse anonfunSnippet6(this))
    lazy val content: WebContent.Segments = WebContent.htmlSegments(doc.content, enablePushes)

    /**
     * An embedded push for a doc needs at least one content value; with empty content there is
     * none.
     */
    protected def embeddedPushConditions = doc.content.values.nonEmpty
    protected[html] override def hasAddtlFocalContent = (this.node.content.nonEmpty)
  }

  case class SequenceView(node: Sequence, enablePushes: Boolean) extends NodeView {
    type NodeType = Sequence
    override def isSequence = true

    lazy val toEmbeddedPush: PushView =
      PushView.mk(node, view = Some(this), isEmbedded = true)

    lazy val snippet: String = WebContent.snippet(flatLead getOrElse anonfunSnippet7(this))
    /**
     * Sequences always qualify for an embedded push, unlike docs, which need content.
     */
    protected def embeddedPushConditions = true
    override protected[html] def useDownstreamReadTime = true
  }

}
