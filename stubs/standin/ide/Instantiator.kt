// The stand-in IDE's way of making services, extensions and actions: Kotlin objects as they are, otherwise the
// constructor whose parameters it can fill (Project, CoroutineScope, Application), as the IDE does.
package standin.ide

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import java.lang.reflect.Constructor

/**
 * A Kotlin object's instance is returned first; otherwise constructors are tried from most
 * parameters to fewest. The first one whose parameters can all be given a non-null Project,
 * CoroutineScope or Application is used.
 */
object Instantiator {
  fun create(cls: Class<*>, project: Project?, scope: CoroutineScope?): Any {
    runCatching { cls.kotlin.objectInstance }.getOrNull()?.let { return it }
    val constructors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
    for (c in constructors) {
      val args = c.parameterTypes.map { argument(it, project, scope) ?: return@map Unfilled }
      if (args.any { it === Unfilled }) continue
      return construct(c, args)
    }
    error("No constructor of ${cls.name} takes what the stand-in IDE hands in")
  }

  private object Unfilled

  private fun argument(type: Class<*>, project: Project?, scope: CoroutineScope?): Any? = when {
    type == Project::class.java -> project
    type == CoroutineScope::class.java -> scope
    type == Application::class.java -> ApplicationManager.getApplication()
    else -> null
  }

  private fun construct(c: Constructor<*>, args: List<Any?>): Any {
    c.isAccessible = true
    return try {
      c.newInstance(*args.toTypedArray())
    } catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.targetException
    }
  }

  fun load(className: String): Class<*> = Class.forName(className, true, Instantiator::class.java.classLoader)
}
