/*
 * Resolves localized message keys from one resource bundle, substituting the given parameters.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.StudioGeminiBundle"

object StudioGeminiBundle : DynamicBundle(StudioGeminiBundle::class.java, BUNDLE) {

  /**
   * JvmStatic lets Java call message without going through INSTANCE.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
