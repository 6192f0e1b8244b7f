package insight.io.index

import insight.io.{Mask, PathKey}

object IndexStyle {
  sealed trait Kind
  case object Name extends Kind
  case object Text extends Kind
}

/** One entry of a subnet's index: the node it names and how. */
case class IndexContent(pk: PathKey, text: String, mask: Mask, style: IndexStyle.Kind, isStub: Boolean, props: Map[String, Int])

case class IndexItem(content: IndexContent, items: Seq[IndexItem])
