package insight.graph

import insight.compiler.Compilation

package object client {
  /** Makes the client of a vnet, by its id, for a compilation. */
  type GraphClientFactory = (String, Compilation) => GraphClient
}
