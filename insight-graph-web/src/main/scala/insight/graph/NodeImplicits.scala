package insight.graph

import insight.graph.client.PropsHelper

object NodeImplicits {

  implicit class ReadTimeOps(val minutes: Int) extends AnyVal {
    def formatReadTime: String = PropsHelper.readTime(minutes, minutes)
  }

  val NamedRef = """\[([^\]]+)\]""".r

  implicit class NamedRefOps(val s: String) extends AnyVal {
    /**
     * Each "[text]" that names a link of the node's lead or text becomes a link to that node's
     * page; with pushes disabled, or with no such link, just the text stays.
     */
    def linkNamedRefs(node: Node, enablePushes: Boolean): String = NamedRef.replaceAllIn(s, m => {
      val text = m.group(1)
      val link = (node.lead.toSeq :+ node.text).flatMap(_.references).find(_.text == text)
      val html = link.filter(_ => enablePushes).fold(text)(l => s"""<a href="${l.node.href.url}">$text</a>""")
      scala.util.matching.Regex.quoteReplacement(html)
    })
  }
}
