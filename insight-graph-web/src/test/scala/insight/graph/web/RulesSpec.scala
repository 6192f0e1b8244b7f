/*
 * Checks the rules that the graph web views, content segments, JSON writers, search pages and
 * focal footer follow, using the nodes of the sample graph compiled from insight-db/cloud.json. A
 * second, small compilation adds image and search nodes that the sample lacks. Each case builds
 * the view, segment or JSON for a node through its own client and asserts on the result. The
 * fields are built once, in declaration order, and every case reads them and changes none.
 */
package insight.graph.web

import org.scalatest.wordspec.AnyWordSpec
import spray.json._

import insight.cloud.{CloudState, Environment}
import insight.compiler.InsightCompiler
import insight.graph._
import insight.graph.client.GraphClient
import insight.graph.web.html._
import insight.graph.web.json.GraphWebJson
import insight.graph.web.route.{FocalFooterData, FocalFooterView, SearchData, SearchView => SearchPage}
import insight.io.ast.{LinkStyle, Position}
import insight.io.manifest.{Manifests, VnetManifest}

/** The rules the jobs rest on, read from the sample graph as the service reads it. */
class RulesSpec extends AnyWordSpec {
  /**
   * Compiling the file throws if the source has any error, so a broken sample fails the whole spec
   * before any case runs.
   */
  val cloud = InsightCompiler.compileFile("insight-db/cloud.json")
  val client = GraphClient("energy-net", cloud)
  /**
   * Takes a name inside the $energy subnet, so node("grid") looks up "$energy:grid".
   */
  def node(name: String): Node = client.node[Node]("$energy:" + name)
  /**
   * The JSON writers and the search and footer pages take these templates; they are also passed to
   * the JSON writers explicitly.
   */
  implicit val templates: GraphWebTemplates = GraphWebTemplates(Environment.Local)
  val json = GraphWebJson.partial()(templates)

  /**
   * The .right.get throws if this source fails to compile. Small has a url and a numeric 200 by
   * 100 size, Bad has a path and the width "wide", and find searches for "small".
   */
  val extra = InsightCompiler.compile("""{"subnets": [{"id": "$t", "name": "T"}], "nodes": [
    {"pk": "$t:small", "type": "Object", "name": "Small", "flags": ["image"], "fields": {"url": "/s.png", "width": "200", "height": "100"}},
    {"pk": "$t:bad", "type": "Object", "name": "Bad", "flags": ["image"], "fields": {"path": "/b.png", "width": "wide", "height": "100"}},
    {"pk": "$t:find", "type": "Search", "query": "small"}]}""").right.get
  /**
   * The $t nodes are read through this client, not through client, whose name is energy-net.
   */
  val extraClient = GraphClient(VnetManifest.identity("$t"), extra)

  "A node view" should {
    "show the source unless the node has a hidden flag" in {
      assert(mkView(node("solar")).showSource)
      assert(!mkView(node("panel-image")).showSource && !mkView(node("space")).showSource)
    }
    "show the total read time only when it is longer than the origin's" in {
      val solar = mkView(node("solar"))
      // Solar's own read time is used, giving "5 min read", while grid falls back to its origin's,
      // giving "0 min read".
      assert(solar.useTotalReadTime && !solar.useOriginReadTime && solar.readTime == "5 min read")
      val grid = mkView(node("grid"))
      assert(!grid.useTotalReadTime && grid.useOriginReadTime && grid.readTime == "0 min read")
    }
    "title an edge group by its predicate and its objects' names" in {
      val applies = mkView(client.node[Node]("$energy:home#applies"))
      // The pk of an edge group is the node's pk with "#" and the predicate added. Its title pairs
      // the predicate with its objects' names joined by ", ", and a plain node has a title alone.
      assert(applies.isEdgeGroup && applies.focalTitle == FocalTitle("applies", Some("The grid, Energy lab")))
      assert(mkView(node("grid")).focalTitle == FocalTitle("The grid"))
    }
    "show a paywall in place of the node's icon" in {
      assert(mkView(node("doc")).icon == "paywall" && mkView(node("grid")).icon == "subject")
    }
    "quote the embed text, and give none for an empty text" in {
      assert(mkView(node("grid")).embedText == Some("\"Wires that move power.\""))
      assert(mkView(node("search")).embedText.isEmpty)
      assert(mkView(node("assert")).embedText.exists(_.startsWith("Batteries make solar power")))
    }
    "link named references only where pushes are enabled, as embeds do not" in {
      assert(mkView(node("solar")).lead.exists(_.contains("""<a href="/energy/pk/$energy:panel-image">solar cells</a>""")))
      // The embed keeps the reference text "solar cells" as plain text with no anchor, while the
      // node view links it to panel-image.
      assert(EmbedView.mk(node("solar"), LinkStyle.EmbedInline).canvas.lead == Some("Sunlight turned into electricity; see solar cells"))
    }
    "view a requirement as the node it requires" in {
      // The view takes the pk of the node it requires, not "$energy:require".
      assert(mkView(node("require")).pk == "$energy:solar")
    }
  }

  "Web content" should {
    // Defaults to the $t client, so a case on an $energy image must pass client.
    def image(pk: String, position: Position.Kind, c: GraphClient = extraClient) =
      WebContent.ImageSegment(Image(EdgeTo[Node](pk, LinkStyle.EmbedInline, c), position))
    "scale a wide image to the cap of its position, keeping its ratio" in {
      val full = image("$energy:panel-image", Position.Full, client)
      // The 600 by 400 of Full and the 300 by 200 of Left both keep a 3 to 2 ratio.
      assert((full.width, full.height) == (600, 400) && full.url == "https://images.example/panel.jpg")
      val left = image("$energy:panel-image", Position.Left, client)
      assert((left.width, left.height) == (300, 200))
    }
    "keep a narrow image's size, and mark an image without a numeric size invalid" in {
      val small = image("$t:small", Position.Full)
      assert((small.width, small.height) == (200, 100) && !small.isInvalid)
      val bad = image("$t:bad", Position.Right)
      // Width and height fall to -1 each when a size does not parse, and a path with no url is
      // joined to PathedImageHost.
      assert(bad.isInvalid && (bad.width, bad.height) == (-1, -1) && bad.url == WebContent.PathedImageHost + "/b.png")
    }
    "raise single to triple letters and numbers as superscripts" in {
      // The text is also passed as the assert's clue, so a failing case names the string that
      // failed.
      Seq("a", "zz", "ccc", "12", "-3").foreach(t => assert(WebContent.LinkSegment.isSuperScript(t), t))
      Seq("ab", "aaaa", "x1").foreach(t => assert(!WebContent.LinkSegment.isSuperScript(t), t))
    }
    "cut a snippet after count characters" in {
      // The ellipsis is added only when the text is longer than count, so "abc" at 3 comes back
      // unchanged.
      assert(WebContent.snippet("abcdef", 3) == "abc…" && WebContent.snippet("abc", 3) == "abc")
    }
    "make a segment of each part of a text, with its action's default text" in {
      val claim = WebContent.textSegments(node("storage-claim").text, textPushes = false)
      // The claim text gives three segments, text then link then text, and only the middle one has
      // a link.
      assert(claim.values.map(s => (s.text.isDefined, s.link.isDefined)) == Seq((true, false), (false, true), (true, false)))
      // With textPushes false, the reference stays a ref that is not an embed, and the segments
      // report text pushes as disallowed.
      assert(claim.values(1).link.exists(l => l.isRef && !l.isEmbed && l.textValue == "solar power") && claim.disallowTextPushes)
      val actions = WebContent.htmlSegments(node("tour-2").text, textPushes = true).values.flatMap(_.action).map(_.text)
      // The tour node's two actions carry the default texts "Go back" and "Exit".
      assert(actions == Seq("Go back", "Exit"))
      assert(WebContent.htmlSegments(node("doc").text, true).isHtmlContent)
    }
  }

  "The JSON writers" should {
    "write a requirement with the icon of the node it requires" in {
      val require = json.NodeFormat.write(node("require")).asJsObject.fields
      // The icon comes from the required solar node, so the writer reports "object" and not an
      // icon for a requirement.
      assert(require("type") == JsString("Require") && require("icon") == JsString("object"))
      assert(require("required") == JsString("$energy:solar"))
    }
    "merge the stub and off-network flags only where they hold" in {
      assert(json.NodeFormat.write(node("space")).asJsObject.fields.get("isStub").contains(JsBoolean(true)))
      assert(!json.NodeFormat.write(node("grid")).asJsObject.fields.contains("isStub"))
      // Through a client keyed to $energy, a $climate node counts as effectively off the network.
      val fromEnergy = GraphClient(VnetManifest.identity("$energy"), cloud)
      val warming = json.NodeFormat.write(fromEnergy.node[Node]("$climate:warming")).asJsObject.fields
      assert(warming.get("effectivelyOffNetwork").contains(JsBoolean(true)))
      assert(!json.NodeFormat.write(node("grid")).asJsObject.fields.contains("effectivelyOffNetwork"))
    }
    "write edge groups, an embeds group as its own pk, and a nav only where a group applies" in {
      val model = json.NodeFormat.write(node("model")).asJsObject.fields
      // Each group becomes kind to items, so a case can look up a group by its kind.
      val groups = model("groups").asInstanceOf[JsArray].elements.map(_.asJsObject.fields).map(g => g("kind") -> g("items")).toMap
      assert(groups(JsString("includes")) == JsArray(JsString("$energy:grid")))
      assert(groups(JsString("embeds")) == JsArray(JsString("$energy:model#embeds")))
      // Model has groups but writes a null nav, while home's nav names the Energy lab.
      assert(model("navHtml") == JsNull)
      assert(json.NodeFormat.write(node("home")).asJsObject.fields("navHtml").toString.contains("Energy lab"))
    }
  }

  "The search pages" should {
    "close a row of featured subnets at every third" in {
      val subnets = cloud.manifests.subnets
      val vnet = cloud.manifests.vnets.head
      // Each subnet is given twice. The null second argument is not read by the asserts below.
      val page = SearchPage(SearchData(vnet, Manifests.systemSubnet(vnet), Some(subnets ++ subnets)))(CloudState(Environment.Local, "v1", templates), null)
      // The four flags mean the sample has two subnets; doubled to four, only the third, at index
      // 2, closes a row.
      assert(page.subnets.map(_.endsRow) == Seq(false, false, true, false) && page.hasFeaturedSubnets)
      // The "v1" given to CloudState shows up in the path of the JS bundle.
      assert(page.networkName == "Energy Network" && page.jsBundle.contains("v1"))
    }
    "count a search's results across its subnets" in {
      val solar = mkView(node("search")).asInstanceOf[SearchView]
      // The five results are grouped by subnet, $climate before $energy.
      assert(solar.num == 5 && solar.resultsLead == "Found 5 results" && solar.results.map(_.subnet) == Seq("$climate", "$energy"))
      assert(!solar.node.results.values.flatten.exists(_.isInstanceOf[Conjunction]))
      // One result gives the singular "result".
      assert(mkView(extraClient.node[Node]("$t:find")).asInstanceOf[SearchView].resultsLead == "Found 1 result")
    }
  }

  "The focal footer" should {
    "key its cache on authors, lineage and media, and offer contributing with a drive alone" in {
      val grid = node("grid")
      val data = FocalFooterData(grid, grid.localAttributions, client.indexLine(grid.pk).get)
      // The part before the first colon is empty because grid has no authors. The key ends with
      // the hash of None because it has no media.
      assert(data.cacheKey == s":${data.lineage.hashCode}:${None.hashCode}")
      val footer = FocalFooterView(data)(CloudState(Environment.Local, "v1", templates), null)
      // Grid has a drive but no media or edit link, and contributing is still offered.
      assert(!footer.hasMedia && !footer.hasEdit && footer.hasContrib && footer.driveUrl.exists(_.endsWith("0BxEnergyDrive")))
      // The context runs from grid up to home.
      assert(footer.context.map(_.pk) == Seq("$energy:grid", "$energy:home"))
    }
  }
}
