/*
 * Looks up UI strings by key in the messages.V2Bundle resource bundle, filling placeholders from
 * params.
 */
package com.google.studiobot.ui

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.V2Bundle"

object V2Bundle : DynamicBundle(V2Bundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
