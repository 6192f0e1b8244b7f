/*
 * Turns compiled TextParts into a Text: plain strings as Left, and links, images and actions as
 * Right. Each link and image holds an EdgeTo whose node is looked up through the client only when
 * asked.
 */
package insight.graph

import insight.compiler.{ActionPart, ImagePart, LinkPart, PlainPart, TextPart}
import insight.graph.client.GraphClient
import insight.io.ast.{LinkStyle, Position, TextActionKind}

sealed trait TextElement

case class TextLink(text: String, style: LinkStyle.Kind, edge: EdgeTo[Node]) extends TextElement {
  def node: Node = edge.node
}

case class Image(edge: EdgeTo[Node], position: Position.Kind = Position.Full, caption: Option[String] = None) extends TextElement {
  def node: Node = edge.node
}

case class TextAction(kind: TextActionKind.Kind, text: Option[String]) extends TextElement

/** A node's text: plain strings between links, images and actions. */
case class Text(values: Seq[Either[String, TextElement]]) {
  def references: Seq[TextLink] = values.collect { case Right(link: TextLink) => link }
  def hasReferences: Boolean = references.nonEmpty
  def nonEmpty: Boolean = values.nonEmpty
  /**
   * Keeps plain strings and link texts only, so [Plain "See ", Link "X", Image] flattens to "See
   * X".
   */
  def flat: String = values.collect { case Left(s) => s; case Right(link: TextLink) => link.text }.mkString
  override def toString: String = flat
}

object Text {
  def apply(parts: Seq[TextPart], client: GraphClient): Text = Text(parts.map {
    case PlainPart(t)           => Left(t)
    case LinkPart(pk, t, style) => Right(TextLink(t, style, EdgeTo(pk, style, client)))
    // Images are always embedded inline, while links keep the style they were compiled with.
    case ImagePart(pk, p, c)    => Right(Image(EdgeTo(pk, LinkStyle.EmbedInline, client), p, c))
    case ActionPart(kind, t)    => Right(TextAction(kind, t))
  })
}
