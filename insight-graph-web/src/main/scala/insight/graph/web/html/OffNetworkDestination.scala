package insight.graph.web.html

import insight.io.manifest.VnetManifest
import insight.io.PathKey
import insight.iohelp.Path
import insight.iohelp.SubnetFileId

/**
 * Renders a navigation link for a resource not in the current network.
 */
case class OffNetworkDestination(pk:PathKey, vnet: VnetManifest) {
  // Use the first host listed by the vnet manifest.
  val host = vnet.hosts.head
  /**
   * Scheme-relative, so the link follows the current page's protocol; the path is the subnet id,
   * then the pk.
   */
  val offNetworkUri = "//%s/%s/pk/%s".format(host, SubnetFileId(Path.subnetId(pk)), pk)
  val vnetName = vnet.id
}
