/*
 * Declares the closed vocabularies of the source's ast: edge kinds, assertion kinds, link styles,
 * layout positions and text actions. Each is a sealed trait with case objects, so matches on them
 * can be checked for exhaustiveness. It also declares a media source and Src, the place where a
 * node was written. IoHelp's Ast maps give each kind the key the source writes for it.
 */
package insight.io.ast

object Edge {
  sealed trait Kind
  case object Applies extends Kind
  case object Extends extends Kind
  case object Includes extends Kind
  case object Inserts extends Kind
  case object Embeds extends Kind
  case object Concludes extends Kind
}

object Assert {
  sealed trait Kind
  case object Assumes extends Kind
  case object Suggests extends Kind
  case object Rejects extends Kind
  case object Suspends extends Kind
}

object LinkStyle {
  sealed trait Kind
  case object Ref extends Kind
  case object Link extends Kind
  case object EmbedInline extends Kind
  case object EmbedHero extends Kind
  case object EmbedChild extends Kind
}

object Position {
  sealed trait Kind
  case object Full extends Kind
  case object Left extends Kind
  case object Right extends Kind
}

object TextActionKind {
  sealed trait Kind
  case object Next extends Kind
  case object Back extends Kind
  case object Exit extends Kind
}

sealed trait MediaSrc

object MediaSrc {
  case class GdocSrc(id: String) extends MediaSrc
}

/** Where a node was written: its file, its line and the media it was edited in. */
case class Src(file: String, lineNumber: Int, media: Option[MediaSrc] = None)
