package com.android.tools.idea.studiobot.ads

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager

/** Shows the offers of [GeminiAdvertiser] in a project. */
@Service(Service.Level.PROJECT)
class GeminiAdvertiserService {
  /**
   * Asks whether to set up the assistant for [feature]; on yes, opens the assistant's tool window,
   * where sign-in and onboarding start. Returns whether the user accepted.
   */
  fun advertise(project: Project, feature: GeminiFeature, dialogInfo: GeminiAdvertiser.DialogInfo): Boolean {
    val answer =
      Messages.showYesNoDialog(project, dialogInfo.description, feature.displayName, "Set Up Assistant", "Not Now", null)
    if (answer != Messages.YES) return false
    ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)?.show()
    return true
  }

  companion object {
    const val TOOL_WINDOW_ID = "StudioBot"
  }
}
