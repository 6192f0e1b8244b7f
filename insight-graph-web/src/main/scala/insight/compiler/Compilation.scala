package insight.compiler

import insight.io.{PathKey, SubnetId}
import insight.io.ast.{LinkStyle, Position, Src, TextActionKind}
import insight.io.index.IndexItem
import insight.io.manifest.Manifests

case class CompileError(msg: String) extends Exception(msg)

object CompileError {
  def internal(msg: String): Nothing = throw CompileError(msg)
}

/** What the compiler produces: the manifests, a record of each node and the index of each subnet. */
case class Compilation(manifests: Manifests, nodes: Map[PathKey, NodeRecord], indexes: Map[SubnetId, Seq[IndexItem]])

/** A part of a compiled text: plain text, or a link, an image or an action. */
sealed trait TextPart
case class PlainPart(text: String) extends TextPart
case class LinkPart(pk: PathKey, text: String, style: LinkStyle.Kind) extends TextPart
case class ImagePart(pk: PathKey, position: Position.Kind, caption: Option[String]) extends TextPart
case class ActionPart(kind: TextActionKind.Kind, text: Option[String]) extends TextPart

/** The edges of one kind from a node, each to a pk with the style it is shown in. */
case class EdgeRecord(kind: insight.io.ast.Edge.Kind, targets: Seq[(PathKey, LinkStyle.Kind)])

/** A compiled node. `refs` holds the pks its kind names under its own keys (claim, basis, items, ...). */
case class NodeRecord(
  pk:      PathKey,
  kind:    String,
  name:    Option[String],
  lead:    Option[Seq[TextPart]],
  text:    Seq[TextPart],
  content: Seq[TextPart],
  fields:  Map[String, String],
  flags:   Set[String],
  authors: Set[String],
  props:   Map[String, Int],
  paywall: Option[String],
  src:     Src,
  edges:   Seq[EdgeRecord],
  refs:    Map[String, Seq[PathKey]],
  assertKind: Option[insight.io.ast.Assert.Kind],
  query:   Option[String]) {

  /** Every pk this node names. */
  def targets: Seq[PathKey] =
    (lead.getOrElse(Nil) ++ text ++ content).collect { case l: LinkPart => l.pk; case i: ImagePart => i.pk } ++
      edges.flatMap(_.targets.map(_._1)) ++ refs.values.flatten

  def flat: String = TextPart.flat(text)
}

object TextPart {
  def flat(parts: Seq[TextPart]): String = parts.collect { case PlainPart(t) => t; case l: LinkPart => l.text }.mkString
}
