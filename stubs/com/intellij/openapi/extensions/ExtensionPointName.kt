// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPointName: the extensions that
// plugin.xml registers for an extension point, made by the stand-in IDE (standin.ide.Extensions).
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import java.util.function.Consumer

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = registered[name] as List<T>? ?: standin.ide.Extensions.get(name, null)

  val extensionsIfPointIsRegistered: List<T>
    get() = extensionList

  fun getExtensions(project: Project?): List<T> = standin.ide.Extensions.get(name, project)

  fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()

  fun <V : T> findExtension(instanceOf: Class<V>): V? = extensionList.firstNotNullOfOrNull { if (instanceOf.isInstance(it)) instanceOf.cast(it) else null }

  fun <V : T> findExtensionOrFail(instanceOf: Class<V>): V = findExtension(instanceOf) ?: error("No extension of $instanceOf in $name")

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull(predicate)

  fun forEachExtensionSafe(consumer: Consumer<in T>) = extensionList.forEach { runCatching { consumer.accept(it) } }

  fun addChangeListener(listener: Runnable, parentDisposable: com.intellij.openapi.Disposable?) {}

  override fun toString() = name

  companion object {
    private val registered = java.util.concurrent.ConcurrentHashMap<String, List<Any>>()

    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

    /** Sets the extensions of the point [name], in registration order, in place of plugin.xml's. */
    fun register(name: String, extensions: List<Any>) {
      registered[name] = extensions
    }
  }
}
