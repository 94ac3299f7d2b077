/*
 * Looks up the plug-in's localized UI strings in the messages.SmlIjBundle resource bundle, filling
 * in the given parameters.
 */
package com.google.tools.intellij.aiplugin

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SmlIjBundle"

object SmlIjBundle : DynamicBundle(SmlIjBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
