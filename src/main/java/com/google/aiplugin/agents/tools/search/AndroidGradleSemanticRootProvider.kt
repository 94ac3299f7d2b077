package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Tells where the Gradle files and the Android SDK are; supplied by the Android support when present. */
interface AndroidGradleSemanticRootProvider {
  fun getGradlePath(project: Project): String?

  fun getAndroidSdkPath(): String?

  companion object {
    private val EP_NAME = ExtensionPointName<AndroidGradleSemanticRootProvider>("com.google.aiplugin.agents.androidGradleSemanticRootProvider")

    fun current(): AndroidGradleSemanticRootProvider? = EP_NAME.extensionList.firstOrNull()
  }
}
