/*
 * Opens the Quick Edit inlay for the current editor, or shows a Gemini advertiser dialog when no
 * models are available. When models exist, it places the inlay at the end of the selection and
 * reuses one QuickEditInlayManager per editor, kept in the editor's user data. update() sets
 * visibility from the Quick Edit flag, the presence of a project and editor, and the editor action
 * group's rules. Enablement additionally requires the AI-exclude settings to allow the action.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.action.GeminiEditorActionGroup
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.controller.ModelSetManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAwareAction

/** Action that triggers the Quick Edit floating command window. */
class QuickEditAction :
  DumbAwareAction(SmlBundle.messagePointer("sml.studiobot.quickedit.dialog.title")) {

  /**
   * With BGT, the platform calls update() off the event dispatch thread, so the visibility and
   * enablement checks run in the background.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    // The model check comes before the editor lookup, so the advertiser is shown even when the
    // event carries no editor.
    if (!checkIfModelsAvailable()) {
      val dialogInfo =
        GeminiAdvertiser.DialogInfo(
          SmlBundle.getMessage("sml.studiobot.advertiser.description.quickEdit")
        )
      project
        .service<GeminiAdvertiserService>()
        .advertise(project, GeminiFeature.TRANSFORM_CODE, dialogInfo)
      return
    }

    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    // The larger of the two offsets is the selection's end. With no selection, both equal the
    // caret offset: a caret at 120 gives 120.
    val positionOffset = maxOf(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)

    // Store manager in userData to manage lifecycle per editor
    val manager =
      editor.getUserData(QUICK_EDIT_MANAGER_KEY)
        ?: QuickEditInlayManager(project, editor, ModelSetManager.Companion::getInstance).also {
          // Later invocations reuse this manager, so each show() first removes the previous inlay
          // in this editor.
          editor.putUserData(QUICK_EDIT_MANAGER_KEY, it)
        }

    manager.show(positionOffset)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isVisible = isVisible(e)
    // isEnabled() calls isVisible() again, so a hidden action is never enabled.
    e.presentation.isEnabled = isEnabled(e)
  }

  private fun isEnabled(e: AnActionEvent): Boolean {
    // Enable the action if it's visible and allowed by AI exclude settings
    return isVisible(e) && GeminiEditorActionGroup.isActionAllowedByAiExclude(e)
  }

  private fun isVisible(e: AnActionEvent): Boolean {
    // Only show if Quick Edit feature flag is enabled
    if (!StudioBotFlags.getInstance().isQuickEditEnabled()) {
      return false
    }
    // Only show if project, and editor are available
    if (e.project == null || e.getData(CommonDataKeys.EDITOR) == null) {
      return false
    }
    // Check other visibility constraints from GeminiEditorActionGroup
    return GeminiEditorActionGroup.isEditorActionGroupVisible(e)
  }

  private fun checkIfModelsAvailable(): Boolean {
    return ModelApiProvider.getModels().isNotEmpty()
  }
}
