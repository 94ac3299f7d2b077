/*
 * Localized messages from the GiasEnterpriseBundle properties resource, looked up by key and
 * formatted with the given parameters.
 */
package com.android.studio.ml.enterprise

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.GiasEnterpriseBundle"

object GiasEnterpriseBundle : DynamicBundle(GiasEnterpriseBundle::class.java, BUNDLE) {

  /**
   * JvmStatic lets Java call this on the object directly.
   */
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
