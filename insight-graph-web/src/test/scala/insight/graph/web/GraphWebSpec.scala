/*
 * Runs the assembled web service end to end. Main.graphWeb builds it from config layered over the
 * loaded defaults, and Route.seal turns rejections into status responses. Each group drives one
 * kind of host (mono, cloud user domains, the identity host and its staging hosts) and checks the
 * status and fragments of the HTML or JSON. A shared counter records each call of the submit hook,
 * so submit tests compare it with a snapshot taken before posting. Tests that need other settings
 * build their own service and leave the shared route alone.
 */
package insight.graph.web

import java.nio.file.{Files, Paths}

import scala.concurrent.duration._

import akka.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
import akka.http.scaladsl.model.headers.{Cookie, RawHeader}
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.testkit.{RouteTestTimeout, ScalatestRouteTest}
import com.typesafe.config.ConfigFactory
import org.scalatest.wordspec.AnyWordSpec
import spray.json._
import spray.json.DefaultJsonProtocol._

import insight.lab.Lab

/** The jobs of the routes, through the service as Main assembles it from the sample data. */
class GraphWebSpec extends AnyWordSpec with ScalatestRouteTest {
  /**
   * Twenty seconds per request leaves room for routes that compile a source before answering, as
   * the mono source test relies on.
   */
  implicit val timeout: RouteTestTimeout = RouteTestTimeout(20.seconds)

  /**
   * The onSubmit hook of every service built here increments this counter, so tests read it
   * relative to a saved value.
   */
  var submitted = 0
  /**
   * settings is HOCON placed in front of ConfigFactory.load(), so an override such as the
   * environment wins over the loaded value.
   */
  def service(settings: String = ""): Route = Route.seal(
    Main.graphWeb(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()), () => submitted += 1).route(new Lab))

  /**
   * The default service, built once and shared by most tests.
   */
  val route = service()
  val Ann = Cookie("author" -> "ann")
  /**
   * Marks a request as an XHR, the header Navigator checks before answering graph JSON instead of
   * HTML.
   */
  val Xhr = RawHeader("X-Requested-With", "XMLHttpRequest")
  def body = responseAs[String]

  "The mono host" should {
    "show the vnet's system subnet and its featured subnets on search and home" in {
      // Search and home are expected to carry the same heading, glossary link, label, lead line
      // and apps section.
      for (page <- Seq("/search", "/home")) Get(s"http://mono-test.example$page") ~> route ~> check {
        assert(status == StatusCodes.OK)
        Seq("<h1>Mono</h1>", "href=\"/glossary\"", "Glossary", "Words of the trade", "Apps").foreach(s => assert(body.contains(s)))
      }
    }
    "show a subnet's nested index, an empty system index, and 404 for an unknown subnet" in {
      Get("http://mono-test.example/glossary/index") ~> route ~> check {
        // (?s) lets . span newlines, so the regex checks order: welcome, then a nested list, then
        // watt before volt.
        assert(body.matches("(?s).*glossary:welcome.*<ul>.*glossary:watt.*glossary:volt.*"))
      }
      // Runs once on the default service and once on a Production one, expecting the same index
      // from the cloud host in both.
      for (r <- Seq(route, service("insight.graph.web.environment = Production")))
        Get("http://energy.example/energy/index") ~> r ~> check {
          assert(body.matches("(?s).*energy:home.*<ul>.*energy:solar.*<ul>.*energy:book.*<ul>.*energy:doc.*"))
        }
      // The system subnet answers, but its index holds no list items.
      Get("http://mono-test.example/$system/index") ~> route ~> check { assert(!body.contains("<li")) }
      Get("http://mono-test.example/nosuch/index") ~> route ~> check { assert(status == StatusCodes.NotFound) }
    }
    "serve a vnet route as its node's page and 404 a path that names neither subnet nor route" in {
      // welcome names no subnet, so the request falls through to the vnet route of that name and
      // shows its node's page.
      Get("http://mono-test.example/welcome") ~> route ~> check { assert(body.contains("<title>Welcome to the glossary</title>")) }
      // energy is not in the mono vnet, so its index is 404 here even though the energy host
      // serves it.
      Get("http://mono-test.example/energy/index") ~> route ~> check { assert(status == StatusCodes.NotFound) }
    }
  }

  "A node" should {
    "show its details with its index line, and 404 for an unknown pk" in {
      // Book's details are expected to list its index line from book up to home, then book's own
      // heading.
      Get("http://energy.example/energy/details/$energy:book") ~> route ~> check {
        assert(body.matches("(?s).*energy:book.*energy:solar.*energy:home.*"))
        assert(body.contains("<h2>The Grid: How electricity reaches us</h2>"))
      }
      Get("http://energy.example/energy/details/$energy:nope") ~> route ~> check { assert(status == StatusCodes.NotFound) }
    }
    "show a sidebar without the index root and without itself" in {
      Get("http://energy.example/energy/sidebar/$energy:book") ~> route ~> check {
        assert(body.contains("data-pk=\"$energy:solar\""))
        // The sidebar leaves out both the root, home, and the node that was asked for.
        assert(!body.contains("data-pk=\"$energy:home\"") && !body.contains("data-pk=\"$energy:book\""))
      }
    }
    "trace its index line as JSON" in {
      Get("http://energy.example/energy/trace/$energy:solar") ~> route ~> check {
        val items = body.parseJson.asJsObject.fields("items").convertTo[Seq[JsObject]]
        // The trace runs from the index root down to the node itself.
        assert(items.map(_.fields("pk")) == Seq(JsString("$energy:home"), JsString("$energy:solar")))
        assert(items.forall(_.fields("traceCanvasHtml").toString.contains("trace")))
      }
    }
    "have a footer with its authors, context, document and drive links" in {
      Get("http://energy.example/energy/footer/$energy:home") ~> route ~> check {
        val fields = body.parseJson.asJsObject.fields
        // The cache key is expected to start with the comma-joined authors ann and bo, then a
        // colon.
        assert(fields("cacheKey").convertTo[String].startsWith("ann,bo:"))
        val html = fields("html").convertTo[String]
        Seq(">ann<", ">bo<", "$energy:home", "document/d/1EnergyHomeDoc", "folders/0BxEnergyDrive").foreach(s => assert(html.contains(s)))
      }
    }
    "have a navigator page of every kind showing what its view computes, its graph as JSON for an XHR, and a pk list" in {
      // Maps one sample node of each kind to the type its graph JSON must report.
      val kinds = Map("home" -> "Face", "space" -> "Space", "grid" -> "Subject", "book" -> "Object", "story" -> "Story",
        "storage-claim" -> "Claim", "line" -> "Line", "assert" -> "Assert", "require" -> "Require", "model" -> "Model",
        "doc" -> "Doc", "tour" -> "Sequence", "tour-1" -> "Segment", "search" -> "Search", "and" -> "Conjunction")
      for ((name, kind) <- kinds) {
        // $$ writes a literal $, so the path holds $energy:home and the like.
        Get(s"http://energy.example/energy/pk/$$energy:$name") ~> route ~> check {
          assert(status == StatusCodes.OK && body.contains("<main class=\"navigator\"><article"))
        }
        // The same URL as an XHR must answer graph JSON whose originNode is the node and whose
        // nodes entry has the kind's type.
        Get(s"http://energy.example/energy/pk/$$energy:$name") ~> addHeader(Xhr) ~> route ~> check {
          val graph = body.parseJson.asJsObject.fields
          assert(graph("originNode") == JsString("$energy:" + name))
          assert(graph("nodes").asJsObject.fields("$energy:" + name).asJsObject.fields("type") == JsString(kind))
        }
      }
      // Text each node's canvas must show, keyed by node name.
      val shows = Map(
        "solar" -> Seq("Panels of solar cells turn sunlight into current.", "By J. Rivera", "Journal: Energy Letters", "10.1000/solar",
          "href=\"/energy/pk/$energy:book\""),
        "book" -> Seq("The Grid: How electricity reaches us", "By M. Okafor", "href=\"https://example.org/grid-book\""),
        "line" -> Seq("Storage steadies the…"),
        "tour-1" -> Seq("href=\"/energy/pk/$energy:tour\"", "href=\"/energy/pk/$energy:tour-2\""),
        "story" -> Seq("href=\"/energy/pk/$energy:doc\""))
      for ((name, shown) <- shows) Get(s"http://energy.example/energy/pk/$$energy:$name") ~> route ~> check {
        // Only the part of the body before </main> counts as canvas.
        val canvas = body.take(body.indexOf("</main>"))
        // Splitting on the quoted text with limit -1 gives two parts only when the text occurs
        // exactly once; for example "a X b" split on X gives 2.
        shown.foreach(s => assert(canvas.split(java.util.regex.Pattern.quote(s), -1).length == 2, s))
      }
      Get("http://energy.example/energy/pk/$energy:home") ~> addHeader(Xhr) ~> route ~> check {
        // Home's applies edges form their own graph node, keyed $energy:home#applies, whose canvas
        // links to grid and space.
        val applies = body.parseJson.asJsObject.fields("nodes").asJsObject.fields("$energy:home#applies").asJsObject.fields("canvasHtml")
        assert(Seq("$energy:grid", "$energy:space").forall(pk => applies.convertTo[String].contains("href=\"/energy/pk/" + pk + "\"")))
      }
      Get("http://energy.example/energy/pk/$energy:nope") ~> route ~> check { assert(status == StatusCodes.NotFound) }
      Get("http://energy.example/energy/pks") ~> route ~> check {
        // The pk list links each pk and follows the link with the node's title.
        assert(body.contains("<a href=\"/energy/pk/$energy:solar\">$energy:solar</a> Solar power"))
      }
    }
  }

  "The identity host" should {
    "ask for sign-in, then serve every subnet" in {
      // Neither a missing cookie nor an empty author counts as signed in; both get 403 with the
      // sign-in text.
      for (noAuthor <- Seq(Nil, Seq(Cookie("author" -> ""))))
        Get("http://local.identity.example/search").withHeaders(noAuthor: _*) ~> route ~> check {
          assert(status == StatusCodes.Forbidden && body.contains("Please sign in to view this project"))
        }
      // With ann signed in, glossary is still 404 on the identity host, while climate is served.
      Get("http://local.identity.example/glossary/index") ~> addHeader(Ann) ~> route ~> check { assert(status == StatusCodes.NotFound) }
      Get("http://local.identity.example/climate/index") ~> addHeader(Ann) ~> route ~> check { assert(body.contains("climate:warming")) }
    }
    "stage a submitted revision for the subnet's authors on its staging host" in {
      // A minimal source: energy authorizing ann, and a single Face node named Energy draft.
      // stripMargin drops the | margin.
      val source = """{"subnets": [{"id": "$energy", "name": "Energy", "authorizations": ["ann"]}],
                     | "nodes": [{"pk": "$energy:home", "type": "Face", "name": "Energy draft"}]}""".stripMargin
      // Snapshot of the counter, since other tests also submit.
      val before = submitted
      // Revision 7 compiles, answers exactly {"status":"success"} and calls the hook once.
      Post("http://local.identity.example/energy/submit/7", HttpEntity(ContentTypes.`application/json`, source)) ~> route ~> check {
        assert(body.parseJson == JsObject("status" -> JsString("success")) && submitted == before + 1)
      }
      // An unknown node type fails with the compile error in debug, and the counter stays
      // unchanged.
      Post("http://local.identity.example/energy/submit/8", """{"nodes": [{"pk": "$energy:x", "type": "Nope"}]}""") ~> route ~> check {
        val fields = body.parseJson.asJsObject.fields
        assert(fields("status") == JsString("failure") && fields("debug").toString.contains("no node type Nope"))
        assert(submitted == before + 1)
      }
      // A revision's staging host is staging-<subnet>-<rev>. in front of the identity host.
      val staged = "http://staging-energy-7.local.identity.example/energy/pk/$energy:home"
      Get(staged) ~> addHeader(Ann) ~> route ~> check { assert(body.contains("<title>Energy draft</title>")) }
      // zed is signed in but absent from the authorizations, so gets 403 with the draft message.
      Get(staged) ~> addHeader(Cookie("author" -> "zed")) ~> route ~> check {
        assert(status == StatusCodes.Forbidden && body.contains("You are not authorized to view this draft"))
      }
      // Without any author cookie the draft is also 403.
      Get(staged) ~> route ~> check { assert(status == StatusCodes.Forbidden) }
      // Revision 9 was never submitted, so its staging host is 404.
      Get(staged.replace("-7.", "-9.")) ~> addHeader(Ann) ~> route ~> check { assert(status == StatusCodes.NotFound) }
      // The live energy host keeps the published title after the draft is staged.
      Get("http://energy.example/energy/pk/$energy:home") ~> route ~> check { assert(body.contains("<title>Energy</title>")) }
    }
    "let any signed-in author see a draft of a subnet that authorizes no one" in {
      // The response isn't checked; the post only stages revision 1 of a climate subnet that lists
      // no authorizations.
      Post("http://local.identity.example/climate/submit/1", """{"subnets": [{"id": "$climate", "name": "Climate"}], "nodes": []}""") ~> route
      // zed, named in no list, may still read that draft.
      Get("http://staging-climate-1.local.identity.example/climate/pks") ~> addHeader(Cookie("author" -> "zed")) ~> route ~> check {
        assert(status == StatusCodes.OK)
      }
    }
  }

  "User domains" should {
    "resolve to the cloud vnet that lists the host, then to mono, else 404" in {
      // energy.example is listed by a cloud vnet, which serves the energy subnet.
      Get("http://energy.example/energy/index") ~> route ~> check { assert(body.contains("energy:solar")) }
      // glossary.example is listed by no cloud vnet, so it falls back to mono, whose search shows
      // the Mono heading.
      Get("http://glossary.example/search") ~> route ~> check { assert(body.contains("<h1>Mono</h1>")) }
      // The cloud vnet serves neither the glossary subnet nor a search page.
      Get("http://energy.example/glossary/index") ~> route ~> check { assert(status == StatusCodes.NotFound) }
      Get("http://energy.example/search") ~> route ~> check { assert(status == StatusCodes.NotFound) }
      Get("http://glossary.example/welcome") ~> route ~> check { assert(body.contains("<title>Welcome to the glossary</title>")) }
      // A host matching neither a cloud vnet nor mono is 404.
      Get("http://unknown.example/search") ~> route ~> check { assert(status == StatusCodes.NotFound) }
      // The bare root of a cloud host is 404.
      Get("http://energy.example/") ~> route ~> check { assert(status == StatusCodes.NotFound) }
    }
  }

  "A mono source" should {
    "be compiled anew at each page load in Local, and answer its compile error" in {
      // The sample mono source is copied to a temp file so the edits below leave the sample
      // untouched.
      val file = Files.createTempFile("mono", ".json")
      Files.copy(Paths.get("insight-db/mono.json"), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      // Points mono-source at the copy; the triple quotes keep the quotes the HOCON string needs.
      val mono = service(s"""insight.graph.web.mono-source = "$file"""")
      // Rewrites the file in place, replacing every occurrence of from with to.
      def edit(from: String, to: String) = Files.write(file, new String(Files.readAllBytes(file)).replace(from, to).getBytes)
      edit("\"Watt\"", "\"Kilowatt\"")
      // The rename shows on the next load with no restart, since Local compiles the source again.
      Get("http://mono-test.example/glossary/pk/$glossary:watt") ~> mono ~> check { assert(body.contains("<title>Kilowatt</title>")) }
      // Breaks the source with an unknown node type.
      edit("\"Subject\"", "\"Subjekt\"")
      // With the broken source, the XHR is expected to still answer 200, while the HTML page below
      // answers 500 with the compile error.
      Get("http://mono-test.example/glossary/pk/$glossary:watt") ~> addHeader(Xhr) ~> mono ~> check { assert(status == StatusCodes.OK) }
      Get("http://mono-test.example/glossary/pk/$glossary:watt") ~> mono ~> check {
        assert(status == StatusCodes.InternalServerError && body.contains("no node type Subjekt"))
      }
    }
  }

  "Production" should {
    "render templates from the jar and serve mono's live compilation on the production hosts" in {
      // A Production service, which renders its templates from the jar.
      val production = service("insight.graph.web.environment = Production")
      // mono-app.example is the production host serving mono.
      Get("http://mono-app.example/glossary/index") ~> production ~> check { assert(body.contains("glossary:watt")) }
      // Production's identity host is identity.example, so the staged revision lives at
      // staging-energy-2.identity.example.
      Post("http://identity.example/energy/submit/2", """{"subnets": [{"id": "$energy", "name": "Energy"}], "nodes": []}""") ~> production ~> check {
        assert(body.contains("success"))
      }
      Get("http://staging-energy-2.identity.example/energy/pks") ~> addHeader(Ann) ~> production ~> check { assert(status == StatusCodes.OK) }
    }
  }
}
