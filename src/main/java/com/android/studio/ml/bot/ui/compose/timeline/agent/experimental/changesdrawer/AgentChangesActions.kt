package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys

// The changes drawer's actions (their shortcuts are shown on the drawer's and the editor toolbar's buttons):
// keep or revert the agent's change under review in the editor, or all of them.

/** The in-editor suggestion the user is looking at: the selected chunk of the agent's change to the editor's file. */
private fun selectedSuggestion(e: AnActionEvent): AgentDrawerSuggestionControl? {
  val project = e.project ?: return null
  val file = e.getData(CommonDataKeys.EDITOR)?.virtualFile ?: e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return null
  val change = AgentChangesDrawerState.getInstance(project).changes.value.firstOrNull { it.file == file } ?: return null
  return change.inlineDiffSession?.selectedControl?.value
}

/** Keeps the selected change of the editor's file (action `sml.KeepChange`). */
class KeepChangeAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = selectedSuggestion(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    selectedSuggestion(e)?.accept()
  }
}

/** Reverts the selected change of the editor's file (action `sml.RevertChange`). */
class RevertChangeAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = selectedSuggestion(e) != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    selectedSuggestion(e)?.reject()
  }
}

/** Keeps all of the agent's changes (action `sml.KeepAllChanges`). */
class KeepAllChangesAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { AgentChangesDrawerState.getInstance(it).changes.value.isNotEmpty() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { AgentChangesDrawerState.getInstance(it).acceptAllChanges() }
  }
}

/** Reverts all of the agent's changes (action `sml.RevertAllChanges`). */
class RevertAllChangesAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { AgentChangesDrawerState.getInstance(it).changes.value.isNotEmpty() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { AgentChangesDrawerState.getInstance(it).rollbackAllChanges() }
  }
}
