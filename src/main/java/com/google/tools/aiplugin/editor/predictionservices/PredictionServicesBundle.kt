/*
 * Looks up the prediction services' localized UI strings in the messages.PredictionServicesBundle
 * resource bundle, filling in the given parameters.
 */
package com.google.tools.aiplugin.editor.predictionservices

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.PredictionServicesBundle"

object PredictionServicesBundle : DynamicBundle(PredictionServicesBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
