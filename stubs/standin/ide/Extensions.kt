// The stand-in IDE's extension area: the extensions plugin.xml registers for each extension point, made once.
// Extension points the plug-in declares with beanClass get a bean filled from the tag's attributes; others get
// the class that the tag names (implementation, instance, className...).
package standin.ide

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

object Extensions {
  private val cache = ConcurrentHashMap<Pair<String, Project?>, List<Any>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> get(name: String, project: Project?): List<T> {
    val app = StandInIde.application()
    val area = project?.takeIf { app.pluginXml.extensionPoints[name]?.area == "IDEA_PROJECT" }
    return cache.getOrPut(name to area) {
      val decl = app.pluginXml.extensionPoints[name]
      app.pluginXml.extensions(name).mapNotNull { ext ->
        runCatching { make(ext, decl, area) }.onFailure { e ->
          com.intellij.openapi.diagnostic.Logger.getInstance(Extensions::class.java).warn("Cannot make extension of $name: ${ext.className}", e)
        }.getOrNull()
      }
    } as List<T>
  }

  fun make(ext: ExtensionElement, decl: ExtensionPointDecl?, project: Project?): Any {
    if (decl?.beanClass != null) return Beans.fill(Instantiator.load(decl.beanClass), ext)
    val className = ext.className ?: error("${ext.qualifiedName} names no class")
    return Instantiator.create(Instantiator.load(className), project, null)
  }

  internal fun reset() = cache.clear()
}
