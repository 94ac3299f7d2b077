// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPointName: the
// name of an extension point; its extensions are those registered for it.
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
  val extensionList: List<T>
    @Suppress("UNCHECKED_CAST") get() = (registered[name] ?: emptyList<Any>()) as List<T>

  companion object {
    private val registered = ConcurrentHashMap<String, List<Any>>()

    @JvmStatic fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)

    /** Sets the extensions of the point [name], in registration order. */
    fun register(name: String, extensions: List<Any>) {
      registered[name] = extensions
    }
  }
}
