package com.google.tools.intellij.aiplugin.action

import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** Opens the cloud console page that enables the code-assist API for the chosen cloud project. */
class EnableApiAction : DumbAwareAction("Enable API") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
    BrowserUtil.browse(
      "https://console.cloud.google.com/apis/library/cloudaicompanion.googleapis.com" + (project?.let { "?project=$it" } ?: "")
    )
  }
}
