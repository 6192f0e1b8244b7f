/*
 * Binds the shared CloudState that holds the templates to one request, and passes that state and
 * request context to each view it creates. partial fixes the state up front so that a view set can
 * be built for each RequestContext.
 */
package insight.graph.web

import akka.http.scaladsl.server.RequestContext
import insight.cloud.CloudState
import route._
import insight.io.index.IndexItem

object GraphWebViews {
  type PartialViewFactory = RequestContext => GraphWebViews
  def partial(
      state: CloudState[GraphWebTemplates]
  ): PartialViewFactory = { ctx: RequestContext =>
    GraphWebViews(state)(ctx)
  }
}

case class GraphWebViews(
    state: CloudState[GraphWebTemplates]
)(ctx: RequestContext) {

  /**
   * Replaces the state's data with a new GraphWebTemplates for the same environment and keeps the
   * same request context. copy returns a new instance and leaves this one unchanged.
   */
  def reload() = copy(state = state.copy(data = GraphWebTemplates(state.environment)))(ctx)

  def graphNav(data: NavData): NavigatorView = {
    NavigatorView(data, state, ctx)
  }
  def listPks(data: ListPkData): ListPkView = ListPkView(data, state, ctx)
  def search(data: SearchData): SearchView  = SearchView(data)(state, ctx)
  def details(data: DetailsData)            = DetailsView(data)(state, ctx)

  def index(items: Seq[IndexItem]): IndexView = IndexView(items = items)(state, ctx)
  def focalFooter(data:FocalFooterData) = FocalFooterView(data)(state,ctx)
}
