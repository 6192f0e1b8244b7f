package insight.graph.web.html

import insight.graph.client.PropsHelper

object `package` {
  
  case class SegmentView(node : insight.graph.Segment, enablePushes : Boolean) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)
    val index = node.index
    lazy val sequence = mkView(node.sequence.node)
    lazy val prevPk = node.previous.map(previous => previous.pk)
    lazy val nextPk = node.next.map(next => next.pk)
    lazy val applicationPushes = node.edges.extendz.map(edge => PushView.mk(edge.node))
        
    def embeddedPushConditions = false
    override def isSegment = true
    override def embedText = node.sequence.node.lead.map(l => l.flat)
  }
  
  object SegmentView {
    // Read time of the segments from this segment's index to the end of its sequence
    def timeRemainingFromIndex(node : insight.graph.Segment) : String = {
      // Rounds up after scaling, so any nonzero scaled total gives at least 1. For example,
      // lengths 3 and 4 with a factor of 0.5 give ceil(3.5) = 4. An index past the last segment
      // drops everything and yields 0.
      val length = Math.ceil(
        node.sequence
          .node
          .segments
          .drop(node.index)
          .foldLeft(0)((total, segment) => total + segment.length) * PropsHelper.ReadTimeFactor)
          .toInt
      PropsHelper.readTime(length,length)
    }
  }
  
  case class EdgeGroupView(node : insight.graph.EdgeGroup, enablePushes : Boolean) extends NodeView {
      lazy val items = node.edges.map(edge => EmbedView.mk(edge.node, edge.style))
      
      /**
       * Always throws; embeddedPushConditions is false for groups.
       */
      def toEmbeddedPush : PushView = throw new IllegalStateException("Cannot Push to an EdgeGroup!")
      def embeddedPushConditions = false
      override def isEdgeGroup = true
  }
  
  case class SearchResultView(subnet : String, items: Seq[EmbedView])
}
