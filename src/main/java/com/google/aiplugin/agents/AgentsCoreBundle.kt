/*
 * Looks up localized agent messages by key in a resource bundle and fills in their parameters.
 */
package com.google.aiplugin.agents

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.AgentsCoreBundle"

object AgentsCoreBundle : DynamicBundle(AgentsCoreBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
