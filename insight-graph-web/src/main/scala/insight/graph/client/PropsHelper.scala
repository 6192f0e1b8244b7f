/*
 * Reads a node's compiled props map with defaults and formats the results for pages. Read times
 * are whole minutes. Counts stay optional so that absent and zero differ, and the companion object
 * turns numbers into "min read" and plural phrases.
 */
package insight.graph.client

/** Reads a node's compiled properties: its read times in minutes, and its counts. */
class PropsHelper(val props: Map[String, Int]) {
  import PropsHelper._

  def originReadTime: Int = props.getOrElse("originReadTime", 0)
  /**
   * A missing total falls back to the origin time, and a missing origin to 0.
   */
  def totalReadTime: Int = props.getOrElse("totalReadTime", originReadTime)
  /**
   * Takes the larger value, so origin 5 and total 3 give 5.
   */
  def readTime: Int = totalReadTime max originReadTime

  def originAssumeCount: Option[Int] = props.get("originAssumeCount")
  def originSuggestCount: Option[Int] = props.get("originSuggestCount")
  def originRejectCount: Option[Int] = props.get("originRejectCount")
  def originSuspendCount: Option[Int] = props.get("originSuspendCount")
  def originReferToObjectCount: Option[Int] = props.get("originReferToObjectCount")
  def originModelCount: Option[Int] = props.get("originModelCount")

  def totalAssumeCount: Option[Int] = props.get("totalAssumeCount")
  def totalSuggestCount: Option[Int] = props.get("totalSuggestCount")
  def totalRejectCount: Option[Int] = props.get("totalRejectCount")
  def totalSuspendCount: Option[Int] = props.get("totalSuspendCount")
  def totalReferToObjectCount: Option[Int] = props.get("totalReferToObjectCount")
  def totalModelCount: Option[Int] = props.get("totalModelCount")

  def hasOriginClaimCounts: Boolean =
    // True when any of the four counts is present, even if it is 0. Reference and model counts are
    // not part of it.
    Seq(originAssumeCount, originSuggestCount, originRejectCount, originSuspendCount).exists(_.isDefined)
  def hasTotalClaimCounts: Boolean =
    Seq(totalAssumeCount, totalSuggestCount, totalRejectCount, totalSuspendCount).exists(_.isDefined)
  def hasOriginReferenceCounts: Boolean = originReferToObjectCount.isDefined
  def hasTotalReferenceCounts: Boolean = totalReferToObjectCount.isDefined
  def hasOriginModelCounts: Boolean = originModelCount.isDefined
  def hasTotalModelCounts: Boolean = totalModelCount.isDefined

  def totalAssumePhrase: Option[String] = totalAssumeCount.map(phrase(_, "assumption"))
  def totalSuggestPhrase: Option[String] = totalSuggestCount.map(phrase(_, "suggestion"))
  def totalRejectPhrase: Option[String] = totalRejectCount.map(phrase(_, "rejection"))
  def totalReferToObjectPhrase: Option[String] = totalReferToObjectCount.map(phrase(_, "reference"))
  def totalModelCountPhrase: Option[String] = totalModelCount.map(phrase(_, "model"))
}

object PropsHelper {
  /** Minutes a word takes to read. */
  val ReadTimeFactor: Double = 1.0 / 200

  def apply(props: Map[String, Int]): PropsHelper = new PropsHelper(props)

  /** "3 min read", or "3–5 min read" where the two differ. */
  def readTime(origin: Int, total: Int): String =
    // There is no check of order, so origin 5 and total 3 give "5–3 min read".
    if (origin == total) s"$total min read" else s"$origin–$total min read"

  /**
   * Only exactly 1 is singular, so 0 gives "0 assumptions".
   */
  def phrase(count: Int, noun: String): String = if (count == 1) s"1 $noun" else s"$count ${noun}s"
}
