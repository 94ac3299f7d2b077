/*
 * Looks up localized strings for the local providers in the messages.LocalProviderBundle resource
 * bundle.
 */
package com.android.studio.ml.backends.local

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.LocalProviderBundle"

object LocalProviderBundle : DynamicBundle(LocalProviderBundle::class.java, BUNDLE) {

  /**
   * The key is checked against that bundle, and params fill its placeholders.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
