/*
 * Looks up UI texts in the messages.SmlBundle resource through the platform's DynamicBundle.
 * message formats a text right away, while messagePointer returns a Supplier that looks it up when
 * called.
 */
package com.android.studio.ml

import com.intellij.DynamicBundle
import java.util.function.Supplier
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.SmlBundle"

object SmlBundle : DynamicBundle(SmlBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): Supplier<String> =
    getLazyMessage(key, *params)
}
