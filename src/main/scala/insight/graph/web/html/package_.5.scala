package insight.graph.web

import insight.graph._

package object html {

  import WebContent._


  case class SearchView(node:Search, enablePushes:Boolean=true) extends NodeView {
    lazy val toEmbeddedPush = PushView.mk(node, Some(this), isEmbedded = true)
    val content = false
    val query = node.query
    /**
     * Counts all results across groups by adding each group's size, so groups of 2 and 3 give 5.
     */
    val num = node.results.foldLeft(0)((acc,x) => acc + x._2.size)
    val resultsLead = num match {
      case 1 => "Found 1 result"
      // Zero also uses the plural, giving "Found 0 results".
      case _ => f"Found $num results"
    }
    
    lazy val results =
      node.results.toSeq map searchResultView(Some(this))

    def isSearch = true

    def embeddedPushConditions = false
  }

  case class BookView(node:Object) extends ObjectManifest {
    val link = node.field("link")
    val text:Option[String] = node.field("author").map{a => f"By $a"} 
    val title = 
      // A subtitle is appended after a colon, so "X" with subtitle "Y" becomes "X: Y". Without a
      // "name" field, node.name is used and the subtitle is ignored.
      node.field("name").map { _ + (node.field("subtitle") match  {
        case Some(t) => f": $t"
        case None => ""
      })}.getOrElse{node.name}

    val snippet = text
    val citation = None
  }

  case class ImageObjectView(node:Object, enablePushes:Boolean) extends ObjectManifest {
    val title = node.title
    val link = None
    val text = None
    val snippet = None
    val citation = None

    val selfEdge = EdgeTo.identity(node)

    override val content = 
      Some(htmlSegments(Text(Seq(Right(Image(selfEdge)))), enablePushes))

  }

  /** Default view for Objects. */
  case class DefaultObjectView(node:Object) extends ObjectManifest {
    val title = node.title
    val link = node.field("link")

    val author:Option[String] = node.field("author").map{a => f"By $a"} 
    val citation = 
      author 

    val journal = node.field("journal").map{j => f"Journal: $j;"}
    val volume = node.field("volume").map{v => f"Volume: $v;"}
    val doi = node.field("DOI").map{v => f"DOI: $v;"}
    val issn = node.field("ISSN").map{v => f"ISSN: $v;"}

    /**
     * textFallback receives this while construction is still under way. Vals declared below it,
     * such as snippet, are still null at that point, so keep anything textFallback reads above
     * this line.
     */
    val text:Option[String] = node.field("text").orElse(textFallback(this))
    val snippet = node.lead map {_.flat} orElse Some(WebContent.snippet(text.getOrElse(""), 100))
  }

  trait ObjectManifest {
    val title:String
    val link:Option[String]
    val text:Option[String]
    val snippet:Option[String]
    val citation:Option[String]
    val content:Option[Segments] = None
  }
}
