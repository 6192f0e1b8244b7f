package insight

package object io {
  type PathKey = String
  type SubnetId = String

  /** How a node kind shows itself: its icon and its label. */
  case class Mask(icon: String, label: String)

  object Mask {
    def of(kind: String): Mask = Mask(kind.toLowerCase, kind)
  }
}
