package insight.graph.web

import insight.graph._, NodeImplicits._

package object html {

  import Squote._
  import sext._
  import insight.iohelp.Field._

  /**
   * Cases are tried in order, so a node matching several of these types gets the first view
   * listed. Node types not listed throw a MatchError.
   */
  def mkView(node: insight.graph.Node, enablePushes: Boolean = true): NodeView = node match {
    case n:Face => new FaceView(n, enablePushes)
    case n:Space => new SpaceView(n, enablePushes)
    case n:Subject => new SubjectView(n, enablePushes)
    case n:Object => new ObjectView(n, enablePushes)
    case n:Story => new StoryView(n, enablePushes)
    case n:Claim => new ClaimView(n, enablePushes)
    case n:Line => new LineView(n, enablePushes)
    case n:Assert => new AssertView(n, enablePushes)
    // This recurses into the required node, so the result is that node's own view type rather than
    // a requirement view.
    case n:Require => mkView(n.required.node, enablePushes)//View a requirement as the thing required
    case n:Model => new ModelView(n, enablePushes)
    case n:Doc => new DocView(n, enablePushes)
    case n:Sequence => new SequenceView(n, enablePushes)
    case n:Segment => new SegmentView(n, enablePushes)
    case n:Search => new SearchView(n, enablePushes)
    case n:Conjunction => new ConjunctionView(n, enablePushes)
    case n:EdgeGroup => new EdgeGroupView(n, enablePushes)
  }

  trait NodeView {
    val node: Node
    /**
     * The abstract node is read here while the trait initializes. A subclass must supply it as a
     * constructor parameter or early definition, or node is still null and these vals throw.
     */
    val pk = node.pk
    val href = node.href
    val name = node.name
    val title = node.title
    val leadText = node.lead
    val isStubbed = node.isStubbed
    val paywall = node.paywall
    val isPaywalled = node.paywall.isDefined
    val icon = node.mask.icon
    val label = node.mask.label
    /**
     * This hands this to PillFilter before later vals (and any subclass vals) are initialized, so
     * the filter sees them as null or false.
     */
    val pills = node.flags.filterNot{PillFilter(this)}
    def embedText = flatLead

    val showAddtlFocalContentPlus: Boolean = true

    def isFace: Boolean = false
    def isSpace: Boolean = false
    def isSubject: Boolean = false
    def isAssert: Boolean = false
    def isClaim: Boolean = false
    def isStory: Boolean = false
    def isModel: Boolean = false
    def isDoc: Boolean = false
    def isObject: Boolean = false
    def isLine: Boolean = false
    def isRequire: Boolean = false
    def isSequence: Boolean = false
    def isSegment: Boolean = false
    def isSearch: Boolean = false
    def isConjunction: Boolean = false
    def isEdgeGroup: Boolean = false
    def isModule: Boolean = node.mask.isModule

    /**
     * Only titles longer than 35 characters are split, and only at the first colon. For example,
     * "Energy: the long road to cheaper grid storage" gives "Energy" and " the long road to
     * cheaper grid storage", keeping the leading space.
     */
    def focalTitle: FocalTitle = {
      // Long titles containing a colon are split into a title and a subtitle
      val ss = node.title.split(":", 2)
      ss match {
        case Array(one, two) if title.length > 35 => FocalTitle(one, Some(two))
        case Array(one, two) => FocalTitle(title)
        case Array(one) => FocalTitle(one)
      }
    }
    def flatLead: Option[String] = node.lead.map{FlatLeadFn(this)}
    def lead: Option[String] = leadText.map{LeadFn(this)}

    /**
     * Modules count as named even with no Title or Name field.
     */
    def isNamed: Boolean = isModule || node.field(Title).isDefined || node.field(Name).isDefined
    def isNotNamed: Boolean = !isNamed

    /**
     * Without "insight-db/" in the path, the whole path is kept.
     */
    def source = Map("file"->node.meta.src.file.split("insight-db/").last,"line"->node.meta.src.lineNumber)
    def showSource = true

    def hasAddtlFocalContent: Boolean = false

    def useTotalReadTime: Boolean = false
    def totalReadTime: String = node.totalReadTime
    def useDownstreamReadTime: Boolean = false
    def useOriginReadTime: Boolean = false
    def originReadTime: String = node.originReadTime

    /**
     * When several flags are set, downstream wins over total, and total wins over origin.
     */
    def readTime: String = {
      if (useDownstreamReadTime) {
        node.downstreamReadTime
      } else if (useTotalReadTime) {
        node.totalReadTime
      } else if (useOriginReadTime) {
        node.originReadTime
      } else {
        node.defaultReadTime
      }
    }

    def questionable: Boolean = false

    def hasOriginClaimCounts = node.hasOriginClaimCounts
    def hasTotalClaimCounts = node.hasTotalClaimCounts

    def hasOriginReferenceCounts: Boolean = false
    def hasTotalReferenceCounts = node.hasTotalReferenceCounts

    def hasOriginModelCounts = node.hasOriginModelCounts
    def hasTotalModelCounts = node.hasTotalModelCounts

    //Counts and phrases
    def originAssumeCount = node.originAssumeCount
    def originSuggestCount = node.originSuggestCount
    def originRejectCount = node.originRejectCount
    def originSuspendCount = node.originSuspendCount
    def originReferToObjectCount = node.originReferToObjectCount
    def originModelCount = node.originModelCount

    def totalAssumeCount = node.totalAssumeCount
    def totalSuggestCount = node.totalSuggestCount
    def totalRejectCount = node.totalRejectCount
    def totalSuspendCount = node.totalSuspendCount
    def totalReferToObjectCount = node.totalReferToObjectCount
    def totalModelCount = node.totalModelCount

    def totalAssumePhrase = totalAssumeCount.map{TotalAssumePhraseFn(this)}
    def totalSuggestPhrase = totalSuggestCount.map{TotalSuggestPhraseFn(this)}
    def totalRejectPhrase = totalRejectCount.map{TotalRejectPhraseFn(this)}
    def totalReferToObjectPhrase = totalReferToObjectCount.map{TotalReferToObjectPhraseFn(this)}
    def totalModelCountPhrase = totalModelCount.map{TotalModelCountPhraseFn(this)}

    def localAttributions = node.localAttributions
    def downstreamAttributions: Seq[AttributionView] = node.downstreamAttributions.map{DownstreamAttributionsFn(this)}
    def hasLocalAttributions = node.localAttributions.nonEmpty
    def hasDownstreamAttributions = downstreamAttributions.nonEmpty
  }

  trait ObjectManifest {
    val content: Option[NodeWithImageField] = None
  }
}
