/*
 * Turns graph nodes into view objects for HTML rendering. mkView picks one NodeView case class per
 * node type, and shows a requirement as the node it requires. NodeView builds the shared fields
 * from the node: name, lead, icon, read times, counts and attributions. Names and leads pass
 * through linkNamedRefs, so "[text]" becomes an anchor when pushes are enabled. Each view supplies
 * toEmbeddedPush and embeddedPushConditions, plus its own snippets and content segments.
 * ObjectView takes its title, link, text and content from an ObjectManifest chosen by the object's
 * kind, and the helpers at the end supply the fallbacks and mappers the views call.
 */
package insight.graph.web

import insight.graph._, NodeImplicits._
import insight._
import insight.io._
import insight.io.authors._
import insight.iohelp._
import insight.graph.web.html.{PushView, WebContent}
import insight.graph.web.html.EmbedView
import insight.iohelp.Field
import insight.io.ast.LinkStyle
import insight.graph.client.PropsHelper

package object html {

  import Squote._
  import sext._
  import insight.iohelp.Field._

  /**
   * The cases test distinct node types. A Node of a type not listed here raises a MatchError.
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
    // The result's node is the required node, not the requirement. If that node is itself a
    // Require, this recurses again.
    case n:Require => mkView(n.required.node, enablePushes)//View a requirement as the thing required
    case n:Model => new ModelView(n, enablePushes)
    case n:Doc => new DocView(n, enablePushes)
    case n:Sequence => new SequenceView(n, enablePushes)
    case n:Segment => new SegmentView(n, enablePushes)
    case n:Search => new SearchView(n, enablePushes)
    case n:Conjunction => new ConjunctionView(n, enablePushes)
    case n:EdgeGroup => new EdgeGroupView(n, enablePushes)
  }

  import WebContent._

  /**
   * For edges, one holds the predicate and two holds the object names. Every other node gets only
   * one.
   */
  case class FocalTitle(one: String, two: Option[String] = None)

  object NodeView {
    /**
     * A node carrying any of these flags gets showSource false.
     */
    val HiddenFlags: Set[String] = Set(Flag.Index, Flag.Home, Flag.Image, Flag.Stub)
  }

  trait NodeView {

    def node: Node

    def toEmbeddedPush: PushView

    /**
     * Trims, then links named refs against this view's node. Example: " [Foo] bar " becomes "<a
     * href=…>Foo</a> bar" when the node's lead or text has a link whose text is "Foo" and pushes
     * are enabled; otherwise it becomes "Foo bar".
     */
    private def mkText(s: String) = s.trim().linkNamedRefs(node, enablePushes)

    /**
     * An empty or absent embed text gives None. "abc" gives "\"abc\"".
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

    def isEdgeGroup: Boolean = this.isInstanceOf[EdgeGroup]
    def isModule: Boolean = this.isInstanceOf[Module]

    /**
     * These vals are set while the trait initializes and read node and enablePushes. Every view
     * here takes both as constructor parameters, or as a def over one.
     */
    val pk: String = node.pk
    val href: String = node.href.url
    val name: String = mkText(node.nameText)
    /**
     * ObjectView overrides this with its manifest's title.
     */
    val title: String = name

    /**
     * Example: a Conclusion with an empty predicate and objects A and B gives
     * FocalTitle("concludes", Some("A, B")). A non-empty predicate is used as written.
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
    /**
     * The raw lead text, before trimming and link rendering. The snippets are built from this.
     */
    lazy val flatLead: Option[String] = leadText.map(_.toString)
    /**
     * An empty lead becomes None rather than an empty string.
     */
    lazy val lead: Option[String] = flatLead.filterNot(_.isEmpty).map(mkText)

    val isStubbed: Boolean = node.isStubbed
    def isNamed: Boolean = node.name.nonEmpty
    def isNotNamed: Boolean = !isNamed

    lazy val source: Map[String, Any] = node.source
    /**
     * False when the node carries at least one of NodeView.HiddenFlags. An empty flag set gives
     * true.
     */
    def showSource: Boolean = (NodeView.HiddenFlags intersect node.flags).isEmpty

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
     * True for docs, or when source, authors or closed authors are non-empty. Most views replace
     * this rule with their own.
     */
    def hasAddtlFocalContent: Boolean = isDoc || Seq[Iterable[Any]](source, node.authors, node.closedAuthors).exists(!_.isEmpty)
    lazy val showAddtlFocalContentPlus: Boolean = hasAddtlFocalContent || node.isStory || node.isInstanceOf[Face]

    /**
     * Total is used only when it is strictly greater than origin. Equal times show the origin read
     * time.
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

    /**
     * Local attributions come from closedAuthors, and downstream ones from authors.
     */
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
     * No embedded push can be built for a conjunction; embeddedPushConditions below is false to
     * match.
     */
    override def toEmbeddedPush: PushView = throw new UnsupportedOperationException()
    override def embeddedPushConditions: Boolean = false
  }

  case class FaceView(node: Face, enablePushes: Boolean = true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)

    override def isFace: Boolean = true
    override def embeddedPushConditions: Boolean = node.edges.nonEmpty

    /**
     * Falls back to snippetFallback when the node has no lead.
     */
    lazy val snippet: String = WebContent.snippet(flatLead.getOrElse(snippetFallback))

    val content = false

    /**
     * Source and authors do not count here, only edges or references in the text.
     */
    override def hasAddtlFocalContent: Boolean = node.edges.nonEmpty || node.text.hasReferences

    def snippetFallback: String = node.text.flat
  }

  case class SpaceView(node: Space, enablePushes: Boolean = true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)

    override def isSpace: Boolean = true
    override def embeddedPushConditions: Boolean = node.edges.nonEmpty
  }

  case class SubjectView(node: Subject, enablePushes: Boolean = true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)

    override def isSubject: Boolean = true
    override def embeddedPushConditions: Boolean = node.edges.nonEmpty
  }

  final case class ObjectView(node: Object, enablePushes: Boolean = true)
      extends NodeView
      with ObjectManifest {
    type NodeT = Object

    // Fields to implement the NodeView trait:
    override def hasAddtlFocalContent: Boolean =
      // content is the manifest's content. It is non-empty only for image objects.
      node.edges.nonEmpty ||
        node.text.hasReferences ||
        content.nonEmpty
    override def embeddedPushConditions: Boolean =
      true
    override def useTotalReadTime: Boolean =
      true

    // Fields where we select a proper manifest given the node:
    val man: ObjectManifest =
      // The "book" test comes first, so an object that is both a book and an image gets BookView.
      if (node.is("book")) BookView(node)
      else if (node.is("image")) ImageObjectView(node, enablePushes)
      else DefaultObjectView(node)

    // Manifest fields:
    override val title: String = man.title
    /**
     * BookView and DefaultObjectView keep the ObjectManifest default of None.
     */
    override val content: Option[WebContent.Segments] = man.content

    /**
     * Reads the "DOI" field raw. DefaultObjectView formats the same field for display.
     */
    val doi: Option[String] = node.field(Field.Doi)

    // Conventional fields:
    lazy val toEmbeddedPush: PushView =
      PushView.mk(node, Some(this), isEmbedded = true)
    lazy val link: Option[String] = man.link
    lazy val text: Option[String] = man.text
    lazy val snippet: Option[String] = man.snippet
    lazy val citation: Option[String] = man.citation

    lazy val applicationPushes: Seq[PushView] =
      // One push per extends edge, each to that edge's target node.
      node.edges.extendz.map(edge => PushView.mk(edge.node))

    override def isObject: Boolean = true

  }

  final case class StoryView(story: Story, enablePushes: Boolean = true) extends NodeView {
    type NodeT = Story

    def node = story
    lazy val toEmbeddedPush: PushView = PushView.mk(story, Some(this), isEmbedded = true)
    lazy val content: WebContent.Segments = WebContent.textSegments(story.text, enablePushes)

    val parentEmbed: Option[EmbedView] =
      // Present only when the story belongs to another node. That node is embedded inline.
      story.belongsTo.map(e => EmbedView.mk(e.node, LinkStyle.EmbedInline))

    lazy val modelCount: Option[Int] =
      // None without a parent. A parent with no total model count gives Some(0).
      parentEmbed.map(_.canvas.totalModelCount.getOrElse(0))

    lazy val applicationPushes: Seq[PushView] =
      node.edges.extendz.map(edge => PushView.mk(edge.node))

    override def isStory: Boolean = true
    override def embeddedPushConditions: Boolean =
      // A story gets an embedded push when its text has references or it has edges.
      story.text.references.nonEmpty || story.edges.nonEmpty
    override def hasAddtlFocalContent: Boolean =
      node.edges.nonEmpty ||
        node.text.hasReferences

  }

  // Document and sequence views, with their lazily computed push, snippet and content parts.
  case class DocView(doc: Doc, enablePushes: Boolean = true) extends NodeView {
    type NodeType = Doc
    def node = doc
    override def isDoc = true

    lazy val toEmbeddedPush: PushView =
      // Unlike the other views, this passes no view to PushView.mk.
      PushView.mk(doc, isEmbedded = true)

    /**
     * Without a lead, this uses the package-level snippetFallback, i.e. the doc's flat text.
     */
    lazy val snippet: String = WebContent.snippet(flatLead getOrElse snippetFallback(this))
    lazy val content: WebContent.Segments = WebContent.htmlSegments(doc.content, enablePushes)

    def embeddedPushConditions = doc.content.values.nonEmpty
    override def hasAddtlFocalContent = (this.node.content.nonEmpty)
  }

  case class SequenceView(node: Sequence, enablePushes: Boolean) extends NodeView {
    type NodeType = Sequence
    override def isSequence = true

    lazy val toEmbeddedPush: PushView =
      PushView.mk(node, view = Some(this), isEmbedded = true)

    lazy val snippet: String = WebContent.snippet(flatLead getOrElse snippetFallback(this))
    def embeddedPushConditions = true
    /**
     * Forced true, whatever the read-time comparison in NodeView gives.
     */
    override def useDownstreamReadTime = true
  }

  case class ClaimView(
      claim: Claim,
      enablePushes: Boolean = true
  ) extends NodeView {

    lazy val toEmbeddedPush: PushView = PushView.mk(claim, Some(this), isEmbedded = true)

    override def embeddedPushConditions: Boolean =
      // A claim also qualifies when only asserts point at it.
      claim.text.references.nonEmpty || claim.edges.nonEmpty || claim.assertedBy.nonEmpty

    override def hasAddtlFocalContent: Boolean = node.edges.nonEmpty || node.text.hasReferences

    lazy val content: WebContent.Segments = WebContent.textSegments(claim.text, enablePushes)

    lazy val snippet    = WebContent.snippet(claim.text.flat)
    /**
     * The same snippet built with count 40 instead of the default.
     */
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

    /**
     * Exactly one of these is true: named lines are traced by name, unnamed ones by snippet.
     */
    val traceWithName              = isNamed
    val traceWithSnippet           = !traceWithName
    override def hasAddtlFocalContent: Boolean =
      line.items.nonEmpty || line.text.hasReferences

    lazy val snippet: String       = WebContent.snippet(
      flatLead.getOrElse(snippetFallback)
    )
    def node: Line                 = line
    def snippetFallback: String    = line.text.flat
    override def isLine: Boolean   = true
  }

  case class AssertView(assert : Assert, enablePushes : Boolean = true)
  extends NodeView
  {
    /**
     * Example: an assert on the network whose basis is a Line gets a push with dest set to that
     * line's pk. An off-network assert, a non-Line basis or no basis gives a plain push.
     */
    lazy val basisPush = assert.basis match {
        case Some(b) =>
          b.node match {
            case l : Line if(!assert.isOffNetwork) => PushView.mk(assert, dest=Some(l.pk))
            case _ => PushView.mk(assert)
          }
        case None => PushView.mk(assert)
      }

    /**
     * Both are copies of basisPush, differing only in the flag set, so they keep its dest.
     */
    lazy val altExpand = Some(basisPush.copy(isAltExpand=true))

    override lazy val toEmbeddedPush = basisPush.copy(isEmbedded=true)

    /**
     * Content and both snippets come from the asserted claim's text, not from the assert.
     */
    lazy val claim = assert.claim.node
    lazy val content : Segments = textSegments(claim.text, enablePushes)

    lazy val snippet :String = WebContent.snippet(claim.text.flat)
    lazy val bigSnippet :String = WebContent.snippet(claim.text.flat, 40)

    /**
     * Always None, so embeddedPushConditions comes down to whether a basis exists.
     */
    lazy val claimPush = None

    val kind = assert.kind
    def node = assert
    override def isAssert = true

    /**
     * Unlike the base version, this is unquoted and is Some even when the text is empty.
     */
    override def embedText = Some(claim.text.flat)

    /**
     * Follows the claim's off-network status instead of the Question flag.
     */
    override def questionable = claim.isOffNetwork
    override def embeddedPushConditions = claimPush.isDefined || assert.basis.isDefined
    override def hasAddtlFocalContent = node.basis.isDefined || claim.text.hasReferences ||
                                        claim.edges.nonEmpty
  }

  object ModelView {
    import insight.io.ast.Edge
    val EmbeddedEdges = Set(Edge.Includes, Edge.Inserts)
  }

  case class ModelView(model: Model, enablePushes : Boolean = true)
  extends NodeView
  {
    override lazy val toEmbeddedPush = PushView.mk(model, Some(this), isEmbedded = true)
    /**
     * Falls back to snippetFallback when flatLead is None.
     */
    lazy val snippet :String = WebContent.snippet(flatLead getOrElse snippetFallback)
    def node = model
    def snippetFallback: String = model.text.flat
    override def isModel = true

    override def embeddedPushConditions = model.edges.nonEmpty
    override def hasAddtlFocalContent = node.edges.nonEmpty || node.text.hasReferences

    lazy val applicationPushes : Seq[PushView] =
      // Maps through the package-level applicationPush, like the inline maps in the other views.
      node.edges.extendz.map(applicationPush)
  }

  case class SegmentView(node : insight.graph.Segment, enablePushes : Boolean) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)
    val index = node.index
    /**
     * Built with mkView's default, so pushes are enabled for it whatever this view's flag is.
     */
    lazy val sequence = mkView(node.sequence.node)
    /**
     * None at the start of the sequence for prevPk, and at its end for nextPk.
     */
    lazy val prevPk = node.previous.map(previous => previous.pk)
    lazy val nextPk = node.next.map(next => next.pk)
    lazy val applicationPushes = node.edges.extendz.map(edge => PushView.mk(edge.node))
        
    def embeddedPushConditions = false
    override def isSegment = true
    /**
     * The sequence's flat lead, or None when the sequence has no lead.
     */
    override def embedText = node.sequence.node.lead.map(l => l.flat)
  }
  
  object SegmentView {
    // Read time of the segments from this segment's index to the end of its sequence
    def timeRemainingFromIndex(node : insight.graph.Segment) : String = {
      // Drops the first index segments, sums the lengths of the rest and scales them. Example:
      // lengths 100, 200 and 300 with index 1 sum to 500. After the factor, ceil rounds up, so 4.2
      // becomes 5.
      val length = Math.ceil(
        node.sequence
          .node
          .segments
          .drop(node.index)
          .foldLeft(0)((total, segment) => total + segment.length) * PropsHelper.ReadTimeFactor)
          .toInt
      // The same value goes in both arguments, as formatReadTime does.
      PropsHelper.readTime(length,length)
    }
  }
  
  case class EdgeGroupView(node : insight.graph.EdgeGroup, enablePushes : Boolean) extends NodeView {
      /**
       * One embed per edge of the group, in the style that edge carries.
       */
      lazy val items = node.edges.map(edge => EmbedView.mk(edge.node, edge.style))
      
      def toEmbeddedPush : PushView = throw new IllegalStateException("Cannot Push to an EdgeGroup!")
      def embeddedPushConditions = false
      override def isEdgeGroup = true
  }
  
  case class SearchResultView(subnet : String, items: Seq[EmbedView])

  case class SearchView(node:Search, enablePushes:Boolean=true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)
    val content = false
    val query = node.query
    /**
     * Counts results across all subnets together.
     */
    val num = node.results.foldLeft(0)((acc,x) => acc + x._2.size)
    /**
     * Only exactly 1 takes the singular. Zero gives "Found 0 results".
     */
    val resultsLead = num match {
      case 1 => "Found 1 result"
      case _ => f"Found $num results"
    }
    
    lazy val results =
      // One SearchResultView per subnet, in the order node.results.toSeq gives.
      node.results.toSeq map searchResultView(Some(this))

    override def isSearch = true

    def embeddedPushConditions = false
  }

  case class BookView(node:Object) extends ObjectManifest {
    val link = node.field("link")
    val text:Option[String] = node.field("author").map{a => f"By $a"} 
    /**
     * Example: name "Dune" and subtitle "A Novel" give "Dune: A Novel". Without a name field the
     * subtitle is ignored and node.name is used.
     */
    val title = 
      node.field("name").map { _ + (node.field("subtitle") match  {
        case Some(t) => f": $t"
        case None => ""
      })}.getOrElse{node.name}

    /**
     * The snippet is the same "By <author>" line as text.
     */
    val snippet = text
    val citation = None
  }

  case class ImageObjectView(node:Object, enablePushes:Boolean) extends ObjectManifest {
    val title = node.title
    val link = None
    val text = None
    val snippet = None
    val citation = None

    /**
     * An edge from the object to itself, so the content below shows the object as its own image.
     */
    val selfEdge = EdgeTo.identity(node)

    override val content = 
      // A Text with one part, an image of the selfEdge, rendered as HTML segments.
      Some(htmlSegments(Text(Seq(Right(Image(selfEdge)))), enablePushes))

  }

  /** Default view for Objects. */
  case class DefaultObjectView(node:Object) extends ObjectManifest {
    val title = node.title
    val link = node.field("link")

    val author:Option[String] = node.field("author").map{a => f"By $a"} 
    /**
     * The citation is only the author line. journal, volume, doi and issn are formatted
     * separately, each ending in ";".
     */
    val citation = 
      author 

    val journal = node.field("journal").map{j => f"Journal: $j;"}
    val volume = node.field("volume").map{v => f"Volume: $v;"}
    val doi = node.field("DOI").map{v => f"DOI: $v;"}
    val issn = node.field("ISSN").map{v => f"ISSN: $v;"}

    /**
     * The "text" field wins. Otherwise the node's flat text is used, with an empty one giving
     * None.
     */
    val text:Option[String] = node.field("text").orElse(textFallback(this))
    /**
     * Always Some: the flat lead, or else a count-100 snippet of text. With no text, that is a
     * snippet of "".
     */
    val snippet = node.lead map {_.flat} orElse Some(WebContent.snippet(text.getOrElse(""), 100))
  }

  trait ObjectManifest {
    val title:String
    val link:Option[String]
    val text:Option[String]
    val snippet:Option[String]
    val citation:Option[String]
    /**
     * The only override is in ImageObjectView.
     */
    val content:Option[Segments] = None
  }

  object Squote {
    /**
     * embedText wraps the embed text in this character on both sides.
     */
    val doubleQuoteChar = '"'
  }

  // The fallbacks and mappers that the views above hand on
  def snippetFallback(view: NodeView): String = view.node.text.flat
  def applicationPush(edge: EdgeTo[Node]): PushView = PushView.mk(edge.node)
  /**
   * An empty flat text gives None, so DefaultObjectView's text stays None.
   */
  def textFallback(view: DefaultObjectView): Option[String] = Some(view.node.text.flat).filter(_.nonEmpty)
  def searchResultView(search: Option[SearchView])(result: (SubnetId, Seq[Node])): SearchResultView =
    // Keeps the subnet id and embeds each of its nodes inline.
    SearchResultView(result._1, result._2.map(EmbedView.mk(_, LinkStyle.EmbedInline)))
}
