/*
 * An action labelled Configure that opens the settings dialog at the StudioBotConfigurable page
 * for the project it was built with, not the event's project.
 */
package com.android.studio.ml.action

import com.android.studio.ml.bot.configuration.StudioBotConfigurable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/** Opens the assistant's settings page for [project]. */
class ConfigureStudioBotAction(private val project: Project) : AnAction("Configure") {
  override fun actionPerformed(e: AnActionEvent) =
    ShowSettingsUtil.getInstance().showSettingsDialog(project, StudioBotConfigurable::class.java)
}
