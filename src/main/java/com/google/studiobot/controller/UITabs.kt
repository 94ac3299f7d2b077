package com.google.studiobot.controller

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** The settings pages the V2 UI opens. */
enum class UITabs(val configurableName: String) {
  MODELS("Model Providers"),
}

/** Opens the Settings dialog on [tab]'s page. */
fun Project?.openStudioBotSettings(tab: UITabs) {
  ShowSettingsUtil.getInstance().showSettingsDialog(this, tab.configurableName)
}
