/*
 * A toggle action whose label tracks the app-wide code completion setting and whose click flips
 * that setting.
 */
package com.android.studio.ml.action

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project

/** Turns code completion on or off. */
class EnableCompletionsAction(private val project: Project) : DumbAwareAction() {
  /**
   * update only reads a settings value, so it runs on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val enabled = StudioBotAppSettings.getInstance().isCodeCompletionEnabled.value
    e.presentation.text = if (enabled) "Disable Code Completion" else "Enable Code Completion"
  }

  override fun actionPerformed(e: AnActionEvent) {
    val settings = StudioBotAppSettings.getInstance()
    // Negates the value read at click time, not the shown label, so each click flips the setting
    // once.
    settings.setIsCodeCompletionEnabled(!settings.isCodeCompletionEnabled.value)
  }
}
