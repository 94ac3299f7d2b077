package com.android.tools.idea.studiobot.action

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup

/** The assistant's group in the editor's context menu; shown where an editor shows a file. */
class GeminiEditorActionGroup : DefaultActionGroup() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEditorActionGroupVisible(e)
  }

  companion object {
    /** Whether the event comes from an editor of a project file. */
    @JvmStatic
    fun isEditorActionGroupVisible(e: AnActionEvent): Boolean {
      if (e.project == null) return false
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return false
      return editor.virtualFile != null || e.getData(CommonDataKeys.VIRTUAL_FILE) != null
    }

    /** Whether the event's file may be sent to the assistant (no `.aiexclude` rule names it). */
    @JvmStatic
    fun isActionAllowedByAiExclude(e: AnActionEvent): Boolean {
      val project = e.project ?: return false
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: e.getData(CommonDataKeys.EDITOR)?.virtualFile ?: return false
      return !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
    }
  }
}
