/*
 * Turns a Text's values into view segments for web templates. Plain strings become text segments,
 * while links, images and actions get wrappers that derive display fields such as embed style,
 * superscript references, scaled image size and action labels. textSegments wraps each value in a
 * Segment with one field set, and htmlSegments reuses it and marks the result as HTML. Segments
 * also records whether text pushes are allowed, and snippet shortens strings for previews.
 */
package insight.graph.web.html

import insight.graph.{Image, Text, TextAction, TextLink}
import insight.io.ast.{LinkStyle, Position, TextActionKind}
import insight.iohelp.Ast
import insight.iohelp.Field
import com.twitter.util.Try

object WebContent {

  val MaxImageWidth      = 600
  val MaxFloatImageWidth = 300
  val PathedImageHost    = "//static.cdn-host.example/projects"

  case class TextSegment(textValue: String)

  case class LinkSegment(link: TextLink) {
    import link._

    /**
     * Keeps the link's style only when Ast.isEmbed accepts it, otherwise None; isEmbed and embed
     * both rely on this value.
     */
    lazy val embedStyle: Option[LinkStyle.Kind] = Some(style).collect {
      case embedStyle if Ast.isEmbed(embedStyle) => embedStyle
    }

    def isRef: Boolean = style == LinkStyle.Ref

    def isEmbed: Boolean = embedStyle.isDefined

    lazy val push: PushView = PushView.mk(link.node)

    lazy val embed: Option[EmbedView] = embedStyle map { es =>
      EmbedView.mk(link.node, es)
    }

    lazy val textValue: String = link.text.replaceAllLiterally("_", " ")

    /**
     * Uses the raw link text, before underscores become spaces, so only Ref links labelled like
     * "bb" or "12" count as superscripts.
     */
    lazy val isSuperScript: Boolean = isRef && LinkSegment.isSuperScript(link.text)
  }

  object LinkSegment {
    // Single, doubled and tripled lowercase letters ("a", "aa", "aaa", ...)
    val SuperScripts: Set[String] = "abcdefghijklmnopqrstuvwxyz".toSeq.map(_.toString).flatMap { alpha =>
      Seq(alpha, alpha * 2, alpha * 3)
    }.toSet

    /**
     * Any string that parses as an Int also matches, so "12" and "-3" both qualify.
     */
    def isSuperScript(t: String): Boolean = SuperScripts.contains(t) || Try(t.toInt).isReturn
  }

  case class ImageSegment(image: Image) {
    import image._

    /**
     * A Path field takes priority over Url, and an image with neither gets an empty url.
     */
    val url: String = node.field(Field.Path) match {
      case Some(p) => s"$PathedImageHost$p"
      case None => node.field(Field.Url).getOrElse("")
    }

    val isFull: Boolean = position == Position.Full
    val isLeft: Boolean = position == Position.Left
    val isRight: Boolean = position == Position.Right

    /**
     * A non-numeric width becomes None instead of throwing, which then marks the image invalid.
     */
    val givenWidth  = Try(node.field(Field.Width).map(_.toInt)).toOption.flatten

    val givenHeight = Try(node.field(Field.Height).map(_.toInt)).toOption.flatten

    val isInvalid = givenHeight.isEmpty || givenWidth.isEmpty

    val maxWidth: Int = {
      val mw = if (isFull) MaxImageWidth else MaxFloatImageWidth

      // Full-position images are capped at 600 and all other positions at 300; a smaller given
      // width is used as it is.
      givenWidth.filter(_ < mw).getOrElse(mw)
    }

    /**
     * Scales only when the given width is over the cap: a left image of 900x600 has maxWidth 300
     * and ratio 1/3, giving 300x200. Missing either dimension gives (-1, -1).
     */
    val (width, height) = (givenWidth, givenHeight) match {
      case (Some(gw), Some(gh)) if gw > maxWidth =>
        // We have to scale
        val targetWidth = maxWidth
        val ratio = targetWidth.toDouble / gw.toDouble
        val targetHeight = (gh.toDouble * ratio).toInt
        (targetWidth, targetHeight)

      case (Some(gw), Some(gh)) =>
        (gw, gh)

      case _ =>
        (-1, -1)
    }

    val name = image.node.name

    val caption = image.caption.orElse(node.field(Field.Caption))
  }

  case class ActionSegment(action: TextAction) {
    val textAction: String = action.kind match {
      case TextActionKind.Next => "next"
      case TextActionKind.Back => "back"
      case TextActionKind.Exit => "exit"
    }

    /**
     * The default labels apply only when the action carries no text of its own.
     */
    val text: String = action.text.getOrElse {
      action.kind match {
        case TextActionKind.Next => "Continue"
        case TextActionKind.Back => "Step Back"
        case TextActionKind.Exit => "Exit"
      }
    }
  }

  case class Segment(
    text:   Option[TextSegment]   = None,
    link:   Option[LinkSegment]   = None,
    image:  Option[ImageSegment]  = None,
    action: Option[ActionSegment] = None
  )

  case class Segments(values: Seq[Segment], isHtmlContent: Boolean = false, textPushes: Boolean = true) {
    def isTextContent: Boolean = !isHtmlContent

    def segments: Seq[Segment] = values

    val allowTextPushes: Boolean = textPushes
    val disallowTextPushes: Boolean = !textPushes
  }

  def textSegments(text: Text, textPushes: Boolean): Segments = {
    val segments = text.values.map {
      case Left(t) => Segment(text = Some(TextSegment(t)))
      case Right(tl: TextLink) => Segment(link = Some(LinkSegment(tl)))
      case Right(i: Image) => Segment(image = Some(ImageSegment(i)))
      case Right(a: TextAction) => Segment(action = Some(ActionSegment(a)))
    }
    Segments(segments, textPushes = textPushes)
  }

  def htmlSegments(text: Text, textPushes: Boolean): Segments = {
    textSegments(text, textPushes = textPushes).copy(isHtmlContent = true)
  }

  def snippet(text: String, count: Int = 20): String =
    // A 25-character string becomes its first 20 characters plus an ellipsis, 21 characters in
    // all.
    if (text.length > count) text.take(count) + "…" else text
}
