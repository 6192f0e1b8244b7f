package insight.iohelp

import insight.io.{PathKey, SubnetId => Id}
import insight.io.ast.{Assert, Edge, LinkStyle, Position, TextActionKind}

/** The id of a subnet named in a path: "energy" is "$energy". */
object SubnetId {
  def apply(name: String): Id = if (name.startsWith("$")) name else "$" + name
}

/** A subnet's name as a path writes it: "$energy" is "energy". */
object SubnetFileId {
  def apply(id: Id): String = id.stripPrefix("$")
}

object Path {
  val SystemSubnetId: Id = "$system"

  /** A pk is "<subnet id>:<name>". */
  def subnetId(pk: PathKey): Id = pk.takeWhile(_ != ':')
}

/** The keys that the source writes for each kind of the ast. */
object Ast {
  val EdgeKeys: Map[Edge.Kind, String] = Map(Edge.Applies -> "applies", Edge.Extends -> "extends",
    Edge.Includes -> "includes", Edge.Inserts -> "inserts", Edge.Embeds -> "embeds", Edge.Concludes -> "concludes")
  val AssertKeys: Map[Assert.Kind, String] = Map(Assert.Assumes -> "assumes", Assert.Suggests -> "suggests",
    Assert.Rejects -> "rejects", Assert.Suspends -> "suspends")
  val LinkStyleKeys: Map[LinkStyle.Kind, String] = Map(LinkStyle.Ref -> "ref", LinkStyle.Link -> "link",
    LinkStyle.EmbedInline -> "inline", LinkStyle.EmbedHero -> "hero", LinkStyle.EmbedChild -> "child")
  val PositionKeys: Map[Position.Kind, String] = Map(Position.Full -> "full", Position.Left -> "left", Position.Right -> "right")
  val ActionKeys: Map[TextActionKind.Kind, String] =
    Map(TextActionKind.Next -> "next", TextActionKind.Back -> "back", TextActionKind.Exit -> "exit")

  def edgeKey(kind: Edge.Kind): String = EdgeKeys(kind)
  def assertKey(kind: Assert.Kind): String = AssertKeys(kind)
  def isEmbed(style: LinkStyle.Kind): Boolean = style != LinkStyle.Ref && style != LinkStyle.Link
}

/** The names of the fields a node may carry. */
object Field {
  val Doi = "DOI"
  val Path = "path"
  val Url = "url"
  val Width = "width"
  val Height = "height"
  val Caption = "caption"
}
