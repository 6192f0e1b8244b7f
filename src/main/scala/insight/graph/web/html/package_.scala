package insight.graph.web

import insight._
import insight.graph._
import insight.io._
import insight.io.authors._
import insight.iohelp._
import insight.graph.web.html.{PushView, WebContent}

import insight.graph.web.html.WebContent._

package object html {

  case class FocalTitle(one: String, two: Option[String] = None)

  object NodeView {
    val HiddenFlags: Set[String] = Set(Flag.Index, Flag.Home, Flag.Image, Flag.Stub)
  }

  trait NodeView {

    val node: Node

    def toEmbeddedPush: PushView

    /**
     * Text is trimmed before named references are linked.
     */
    private def mkText(s: String) = s.trim().linkNamedRefs(node, enablePushes)

    /**
     * Empty embed text becomes None, so a pair of bare quote characters is never produced.
     */
    def embedText: Option[String] = node.embedText.filterNot(_.isEmpty).map(c => s"$doubleQuoteChar${c}$doubleQuoteChar")

    val enablePushes: Boolean

    def isFace: Boolean = node.isInstanceOf[Face]
    def isSpace: Boolean = node.isInstanceOf[Space]
    def isSubject: Boolean = node.isInstanceOf[Subject]
    def isAssert: Boolean = node.isInstanceOf[Assert]
    def isClaim: Boolean = node.isInstanceOf[Claim]
    def isStory: Boolean = node.isInstanceOf[Story]
    def isModel: Boolean = node.isInstanceOf[Model]
    def isDoc: Boolean = node.isInstanceOf[Doc]
    def isObject: Boolean = node.isInstanceOf[Thing]
    def isLine: Boolean = node.isInstanceOf[Line]
    def isRequire: Boolean = node.isInstanceOf[Require]
    def isSequence: Boolean = node.isInstanceOf[Sequence]
    def isSegment: Boolean = node.isInstanceOf[insight.graph.Segment]
    def isSearch: Boolean = node.isInstanceOf[Search]

    def isConjunction: Boolean = false

    /**
     * These test the view's own type, while the checks above test the node's type.
     */
    def isEdgeGroup: Boolean = this.isInstanceOf[EdgeGroup]
    def isModule: Boolean = this.isInstanceOf[Module]

    val pk: String = node.pk
    val href: String = node.href.url
    val name: String = mkText(node.nameText)
    val title: String = name

    /**
     * Edges are titled by their predicate, with the object names joined by ", " as the second
     * part. A Conclusion with an empty predicate shows "concludes" instead, so its title never
     * renders blank.
     */
    lazy val focalTitle: FocalTitle = node match {
      case edge: Edge =>
        FocalTitle(
          mkText(if (edge.predicate.isEmpty && edge.isInstanceOf[Conclusion]) "concludes" else edge.predicate),
          Some(edge.objects.map(_.name).mkString(", "))
        )
      case _ => FocalTitle(name)
    }

    val leadText: Option[Text] = node.lead
    lazy val flatLead: Option[String] = leadText.map(_.toString)
    /**
     * An empty lead becomes None rather than empty segments.
     */
    lazy val lead: Option[WebContent.Segments] = flatLead.filterNot(_.isEmpty).map(mkText)

    val isStubbed: Boolean = node.isStubbed
    def isNamed: Boolean = node.name.isDefined
    def isNotNamed: Boolean = !isNamed

    lazy val source: Map[String, Any] = node.source
    /**
     * True when the node carries at least one of NodeView.HiddenFlags. An empty flag set gives
     * false.
     */
    def showSource: Boolean = !(NodeView.HiddenFlags intersect node.flags).isEmpty

    val paywall: Option[Paywall] = node.paywall

    val isPaywalled: Boolean = paywall.isDefined
    /**
     * A paywall replaces the node's own icon.
     */
    val icon: String = if (isPaywalled) "paywall" else node.icon
    val label: String = node.label

    def embeddedPushConditions: Boolean
    val pills: Seq[String] = node.pills

    /**
     * Docs always count. Other nodes count only if source, authors or closed authors is non-empty.
     */
    def hasAddtlFocalContent: Boolean = isDoc || Seq(source, node.authors, node.closedAuthors).exists(!_.isEmpty)
    val showAddtlFocalContentPlus: Boolean = hasAddtlFocalContent || node.isStory || node.isInstanceOf[Face]

    /**
     * Strictly greater, so equal total and origin read times fall back to the origin time.
     */
    def useTotalReadTime: Boolean = node.totalReadTime > node.originReadTime
    def totalReadTime: String = node.totalReadTime.formatReadTime
    def useDownstreamReadTime: Boolean = useTotalReadTime
    def useOriginReadTime: Boolean = !useTotalReadTime
    def originReadTime: String = node.originReadTime.formatReadTime
    lazy val readTime: String = node.readTime.formatReadTime

    def questionable: Boolean = node.flags contains Flag.Question

    def hasOriginClaimCounts: Boolean = node.hasOriginClaimCounts
    def hasTotalClaimCounts: Boolean = node.hasTotalClaimCounts
    def hasOriginReferenceCounts: Boolean = node.hasOriginReferenceCounts
    def hasTotalReferenceCounts: Boolean = node.hasTotalReferenceCounts
    def hasOriginModelCounts: Boolean = node.hasOriginModelCounts
    def hasTotalModelCounts: Boolean = node.hasTotalModelCounts
    lazy val originAssumeCount: Option[Int] = node.originAssumeCount
    lazy val originSuggestCount: Option[Int] = node.originSuggestCount
    lazy val originRejectCount: Option[Int] = node.originRejectCount
    lazy val originSuspendCount: Option[Int] = node.originSuspendCount
    lazy val originReferToObjectCount: Option[Int] = node.originReferToObjectCount
    lazy val originModelCount: Option[Int] = node.originModelCount
    lazy val totalAssumeCount: Option[Int] = node.totalAssumeCount
    lazy val totalSuggestCount: Option[Int] = node.totalSuggestCount
    lazy val totalRejectCount: Option[Int] = node.totalRejectCount
    lazy val totalSuspendCount: Option[Int] = node.totalSuspendCount
    lazy val totalReferToObjectCount: Option[Int] = node.totalReferToObjectCount
    lazy val totalModelCount: Option[Int] = node.totalModelCount
    lazy val totalAssumePhrase: Option[String] = node.totalAssumePhrase
    lazy val totalSuggestPhrase: Option[String] = node.totalSuggestPhrase
    lazy val totalRejectPhrase: Option[String] = node.totalRejectPhrase
    lazy val totalReferToObjectPhrase: Option[String] = node.totalReferToObjectPhrase
    lazy val totalModelCountPhrase: Option[String] = node.totalModelCountPhrase

    lazy val localAttributions: Set[Author] = node.closedAuthors
    lazy val downstreamAttributions: Seq[Author] = node.authors.toSeq
    lazy val hasLocalAttributions: Boolean = !localAttributions.isEmpty
    lazy val hasDownstreamAttributions: Boolean = !downstreamAttributions.isEmpty
  }

  case class ConjunctionView(node: Conjunction, enablePushes: Boolean)
      extends NodeView {
    val isAnon = !isNamed

    override def isConjunction: Boolean = true
    /**
     * Conjunctions have no embedded push, and their embeddedPushConditions is always false to
     * match.
     */
    override def toEmbeddedPush: PushView = throw new UnsupportedOperationException()
    override def embeddedPushConditions: Boolean = false
  }

  case class FaceView(node: Face, enablePushes: Boolean = true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)

    override def isFace: Boolean = true
    /**
     * A face gets an embedded push only when it has at least one edge.
     */
    override def embeddedPushConditions: Boolean = node.edges.nonEmpty

    /**
     * Falls back to anonfunSnippet1 when the node has no lead.
     */
    lazy val snippet: String = WebContent.snippet(flatLead.getOrElse(anonfunSnippet1))

    val content = false

    /**
     * Faces ignore source and authors here and look only at their edges or references in their
     * text.
     */
    override def hasAddtlFocalContent: Boolean = node.edges.nonEmpty || node.text.hasReferences
  }
}
