package com.android.studio.ml.bot.ui

import com.intellij.openapi.application.ApplicationInfo

/** The name of the IDE the assistant runs in, as onboarding texts name it. */
class ApplicationNameProvider {
  val applicationName: String
    get() = ApplicationInfo.getInstance().versionName

  companion object {
    private val instance = ApplicationNameProvider()

    @JvmStatic fun getInstance(): ApplicationNameProvider = instance
  }
}
