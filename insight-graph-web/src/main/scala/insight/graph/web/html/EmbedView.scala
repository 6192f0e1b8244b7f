package insight.graph.web.html

import insight.io.ast.LinkStyle

import scala.reflect.ClassTag

/**
 * Renders a link to the embedded node and the embedded canvas body.
 */
case class EmbedView
(
  pk: String,
  canvas: NodeView,
  push: PushView,
  style: LinkStyle.Kind,
  overrides: Map[String, Any]
) {
  def isInline = style == LinkStyle.EmbedInline

  def isHero = style == LinkStyle.EmbedHero

  def isChild = style == LinkStyle.EmbedChild

  def isStubbed = canvas.isStubbed

  //TODO: Make this a runtime variable.
  lazy val enableEmbedPush = true
}

object EmbedView {
  def mk[T <: insight.graph.Node](node:T, style:LinkStyle.Kind, overrides: Map[String, Any] = Map.empty)(implicit ct: ClassTag[T]): EmbedView = {
    // Embeds show no pushes of their own, and the push view is built from this same canvas so the
    // link and the embedded body stay consistent.
    val view = mkView(node, enablePushes = false)
    EmbedView(
      node.pk,
      view,
      view.toEmbeddedPush,
      style,
      overrides = overrides)
  }
}
