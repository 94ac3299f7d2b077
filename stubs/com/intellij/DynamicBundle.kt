// Stands in for the IntelliJ Platform's com.intellij.DynamicBundle: a message bundle read from a
// properties file on the classpath with java.util.ResourceBundle, its texts formatted with
// java.text.MessageFormat when parameters are passed.
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val bundleClass: Class<*>, private val pathToBundle: String) {

  constructor(pathToBundle: String) : this(DynamicBundle::class.java, pathToBundle)

  private val resourceBundle: ResourceBundle by lazy {
    ResourceBundle.getBundle(pathToBundle, Locale.ROOT, bundleClass.classLoader)
  }

  fun containsKey(key: String): Boolean = resourceBundle.containsKey(key)

  /** The text of [key] with [params] put in; a key the file lacks reads as `!key!`. */
  fun getMessage(key: String, vararg params: Any?): String {
    val value =
      try {
        resourceBundle.getString(key)
      } catch (e: MissingResourceException) {
        return "!$key!"
      }
    return if (params.isNotEmpty() && value.indexOf('{') >= 0) MessageFormat(value, Locale.ROOT).format(params) else value
  }

  fun getLazyMessage(key: String, vararg params: Any?): Supplier<String> = Supplier { getMessage(key, *params) }
}
