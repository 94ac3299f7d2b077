/*
 * Looks up localised change-review strings by key in the messages.ChangeReviewBundle resource
 * bundle and formats them with the given parameters.
 */
package com.google.tools.aiplugin.editor.changereview

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.ChangeReviewBundle"

object ChangeReviewBundle : DynamicBundle(ChangeReviewBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
