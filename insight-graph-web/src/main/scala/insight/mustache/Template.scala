package insight.mustache

import java.io.{InputStreamReader, Reader, StringWriter}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import scala.collection.JavaConverters._

import com.github.mustachejava.{DefaultMustacheFactory, Mustache}
import com.github.mustachejava.reflect.ReflectionObjectHandler

/**
 * A mustache template: an absolute path is read from disk, any other from the classpath. With
 * recompile, the file is read again at each render.
 */
case class Template(path: String, recompile: Boolean = false) {
  private lazy val compiled = compile()

  private def compile(): Mustache = {
    val factory = new DefaultMustacheFactory()
    factory.setObjectHandler(ScalaObjectHandler)
    factory.compile(reader(), path)
  }

  private def reader(): Reader =
    if (Paths.get(path).isAbsolute) Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)
    else new InputStreamReader(Option(getClass.getClassLoader.getResourceAsStream(path))
      .getOrElse(throw new IllegalArgumentException(s"No template $path")), StandardCharsets.UTF_8)

  def render(obj: Any): String = {
    val out = new StringWriter()
    (if (recompile) compile() else compiled).execute(out, ScalaObjectHandler.coerce(obj.asInstanceOf[AnyRef])).flush()
    out.toString
  }
}

trait Renderable {
  def template: Template
  def render(): String = template.render(this)
}

/** Lets templates read Scala members, Options (None is false), Seqs, Sets and Maps. */
object ScalaObjectHandler extends ReflectionObjectHandler {
  override def coerce(value: AnyRef): AnyRef = value match {
    case o: Option[_]                  => o.map(v => coerce(v.asInstanceOf[AnyRef])).orNull
    case m: scala.collection.Map[_, _] => m.asJava
    case i: Iterable[_]                => i.toSeq.asJava
    case _                             => value
  }
}
