/*
 * Looks up the localized onboarding texts in the messages.OnboardingCommonBundle resource bundle.
 */
package com.android.studio.ml.onboarding.common

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.OnboardingCommonBundle"

object OnboardingCommonBundle : DynamicBundle(OnboardingCommonBundle::class.java, BUNDLE) {

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): String =
    getMessage(key, *params)
}
