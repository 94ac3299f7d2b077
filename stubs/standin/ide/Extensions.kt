// The stand-in IDE's extension area: the extensions plugin.xml registers for each extension point, made once.
// Extension points the plug-in declares with beanClass get a bean filled from the tag's attributes; others get
// the class that the tag names (implementation, instance, className...).
package standin.ide

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object Extensions {
  private val cache = ConcurrentHashMap<Pair<String, Project?>, List<Any>>()
  /** The lists this thread is making: an extension's constructor that asks for its own point gets those made so far. */
  private val making = ThreadLocal.withInitial { HashMap<Pair<String, Project?>, List<Any>>() }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(name: String, project: Project?): List<T> {
    val app = StandInIde.application()
    val area = project?.takeIf { app.pluginXml.extensionPoints[name]?.area == "IDEA_PROJECT" }
    val key = name to area
    cache[key]?.let { return it as List<T> }
    making.get()[key]?.let { return it.toList() as List<T> }
    val made = mutableListOf<Any>()
    making.get()[key] = made
    try {
      val decl = app.pluginXml.extensionPoints[name]
      for (ext in app.pluginXml.extensions(name)) {
        runCatching { made += make(ext, decl, area) }.onFailure { e ->
          com.intellij.openapi.diagnostic.Logger.getInstance(Extensions::class.java).warn("Cannot make extension of $name: ${ext.className}", e)
        }
      }
    } finally {
      making.get().remove(key)
    }
    return cache.getOrPut(key) { made } as List<T>
  }

  fun make(ext: ExtensionElement, decl: ExtensionPointDecl?, project: Project?): Any {
    if (decl?.beanClass != null) return Beans.fill(Instantiator.load(decl.beanClass), ext)
    val className = ext.className ?: error("${ext.qualifiedName} names no class")
    return Instantiator.create(Instantiator.load(className), project, null)
  }

  internal fun reset() = cache.clear()
}
