package insight.graph.web

import insight.graph._
import insight.iohelp.Field

import insight.io.ast.LinkStyle

package object html {

  /** Fields shared by the manifests that describe an object node. */
  sealed trait ObjectManifest {
    def title: String
    def link: Option[String]
    def text: Option[String]
    def snippet: Option[String]
    def citation: Option[String]
    def content: Option[WebContent.Segments]
  }

  final case class ObjectView(node: Object, enablePushes: Boolean = true)
      extends NodeView
      with ObjectManifest {
    type NodeT = Object

    // Fields to implement the NodeView trait:
    override def hasAddtlFocalContent: Boolean =
      node.edges.nonEmpty ||
        node.text.hasReferences ||
        content.nonEmpty
    /**
     * Unlike StoryView, an object always allows embedded pushes, even with no references or edges.
     */
    override def embeddedPushConditions: Boolean =
      true
    override def useTotalReadTime: Boolean =
      true

    // Fields where we select a proper manifest given the node:
    val man: ObjectManifest =
      // The first match wins, so a node that is both "book" and "image" gets BookView; only the
      // image manifest receives enablePushes.
      if (node.is("book")) BookView(node)
      else if (node.is("image")) ImageObjectView(node, enablePushes)
      else DefaultObjectView(node)

    // Manifest fields:
    val title: String = man.title
    /**
     * These strict vals read man, so they must stay below it; placed above it, they would see man
     * as null during construction.
     */
    val content: Option[WebContent.Segments] = man.content

    val doi: Option[String] = node.field(Field.Doi)

    // Conventional fields:
    lazy val toEmbeddedPush: PushView =
      PushView.mk(node, Some(this), isEmbedded = true)
    lazy val link: Option[String] = man.link
    lazy val text: Option[String] = man.text
    lazy val snippet: Option[String] = man.snippet
    lazy val citation: Option[String] = man.citation

    lazy val applicationPushes: Seq[PushView] =
      node.edges.extendz.map(edge => PushView.mk(edge.node))

    override def isObject: Boolean = true

  }

  final case class StoryView(story: Story, enablePushes: Boolean = true) extends NodeView {
    type NodeT = Story

    def node = story
    lazy val toEmbeddedPush: PushView = PushView.mk(story, Some(this), isEmbedded = true)
    lazy val content: WebContent.Segments = WebContent.textSegments(story.text, enablePushes)

    val parentEmbed: Option[EmbedView] =
      story.belongsTo.map(e => EmbedView.mk(e.node, LinkStyle.EmbedInline))

    lazy val modelCount: Option[Int] =
      // This is None only without a parent embed; an embed with no total model count yields
      // Some(0).
      parentEmbed.map(_.canvas.totalModelCount.getOrElse(0))

    lazy val applicationPushes: Seq[PushView] =
      node.edges.extendz.map(edge => PushView.mk(edge.node))

    override def isStory: Boolean = true
    override def embeddedPushConditions: Boolean =
      story.text.references.nonEmpty || story.edges.nonEmpty
    override def hasAddtlFocalContent: Boolean =
      node.edges.nonEmpty ||
        node.text.hasReferences

  }

}
