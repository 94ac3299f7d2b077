package com.google.tools.intellij.aiplugin.onboarding.controller

import com.google.tools.intellij.aiplugin.action.SelectGcpProjectAction
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * The cloud project choice of the onboarding pages: the chosen project, and choosing one (after
 * which the user's tier is read again when [refreshTierAfterSelection]).
 */
class GcpProjectSelectionController(private val project: Project?, private val refreshTierAfterSelection: Boolean) {
  /** The chosen project's id (empty when none). */
  val selectedProjectName: StateFlow<String> = AiPluginSettingsProvider.getInstance().caicProjectSettingState

  fun onSelectProject() {
    val before = AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings()
    SelectGcpProjectAction.selectGcpProject(project)
    if (refreshTierAfterSelection && AiPluginSettingsProvider.getInstance().getCaicProjectIdStoredInSettings() != before) {
      UserTierService.getInstance().refreshUserTiersInBackground()
    }
  }
}
