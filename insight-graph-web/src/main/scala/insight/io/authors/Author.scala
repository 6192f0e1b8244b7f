/*
 * Names an author by username alone.
 */
package insight.io.authors

case class Author(username: String)
