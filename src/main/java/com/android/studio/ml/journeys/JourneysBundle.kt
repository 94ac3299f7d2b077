/*
 * Localized messages from the JourneysBundle properties resource, looked up by key and formatted
 * with the given parameters.
 */
package com.android.studio.ml.journeys

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.JourneysBundle"

object JourneysBundle : DynamicBundle(JourneysBundle::class.java, BUNDLE) {

  /**
   * JvmStatic lets Java call this on the object directly.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
