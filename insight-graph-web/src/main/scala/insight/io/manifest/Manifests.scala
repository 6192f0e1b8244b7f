/*
 * Holds the vnet and subnet manifests and resolves ids and hosts against them. Beyond the declared
 * vnets, Manifests derives a reserved global vnet holding every subnet, plus one identity vnet per
 * subnet. vnet(id) searches global first, then the declared vnets, then the identity vnets, and
 * returns the first id match.
 */
package insight.io.manifest

import insight.compiler.CompileError
import insight.io.{PathKey, SubnetId}
import insight.iohelp.Path

case class VnetManifest(
  id:              String,
  name:            String,
  hosts:           Seq[String],
  subnets:         Seq[SubnetId],
  routes:          Map[String, PathKey],
  featuredSubnets: Option[Seq[SubnetId]])

object VnetManifest {
  val Global = "$global"

  /** The id of the vnet that holds just this subnet. */
  def identity(subnetId: SubnetId): String = s"identity:$subnetId"
}

case class Color(r: Int, g: Int, b: Int)

case class SubnetTheme(logo: String, logoProfile: Boolean, background: String, foreground: String, color: Color)

case class SubnetHeaderLink(text: String, location: String)

case class SubnetManifest(
  id:             SubnetId,
  name:           String,
  lead:           Option[String],
  theme:          SubnetTheme,
  links:          Seq[SubnetHeaderLink],
  authorizations: Set[String],
  gdrive:         Option[String])

case class Manifests(vnets: Seq[VnetManifest], subnets: Seq[SubnetManifest]) {

  /** The vnet of every subnet, which the identity hosts serve. */
  object reserved {
    val global = VnetManifest(VnetManifest.Global, "Global", Nil, subnets.map(_.id), Map.empty, None)
  }

  val identities: Seq[VnetManifest] =
    // Example: subnet "$energy" named "Energy" yields a vnet with id "identity:$energy", no hosts,
    // no routes and only that subnet.
    subnets.map(s => VnetManifest(VnetManifest.identity(s.id), s.name, Nil, Seq(s.id), Map.empty, None))

  def subnet(id: SubnetId): Option[SubnetManifest] = subnets.find(_.id == id)

  /**
   * An unlisted id goes to CompileError.internal with the id in its message.
   */
  def requireSubnet(id: SubnetId): SubnetManifest =
    subnet(id).getOrElse(CompileError.internal(s"No subnet $id"))

  def vnet(id: String): Option[VnetManifest] = (reserved.global +: (vnets ++ identities)).find(_.id == id)

  /**
   * The first declared vnet whose hosts contain the host wins. The global and identity vnets have
   * no hosts and are not searched here.
   */
  def vnetByHost(host: String): Option[VnetManifest] = vnets.find(_.hosts.contains(host))
}

object Manifests {
  /** The vnet's own subnet, named as the vnet: the one its search and home pages show. */
  def systemSubnet(vnet: VnetManifest): SubnetManifest =
    // The theme has an empty logo, a white background and a black foreground and colour.
    SubnetManifest(Path.SystemSubnetId, vnet.name, None, SubnetTheme("", false, "#ffffff", "#000000", Color(0, 0, 0)), Nil, Set.empty, None)
}
