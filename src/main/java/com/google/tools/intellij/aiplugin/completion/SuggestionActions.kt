package com.google.tools.intellij.aiplugin.completion

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager

// The next-edit suggestion's actions (their shortcuts in plugin.xml: Tab, Escape, Ctrl+Alt+Z, Ctrl+Alt+Shift+Z).
// Each is enabled only while it applies to the selected editor, so the keys keep their usual meaning otherwise.

/** The suggestion session of the selected editor, while next-edit suggestions are enabled. */
private fun session(e: AnActionEvent): SuggestionSession? {
  val project = e.project ?: return null
  val manager = SuggestionManager.getInstance(project)
  val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
  return manager.getSession(editor)?.takeIf { manager.isEnabled() }
}

/** Accepts the suggestion shown in the selected editor (action `aiplugin.AcceptSuggestion`). */
class AcceptSuggestionAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project?.let { SuggestionManager.getInstance(it).isSessionActive() } == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { SuggestionManager.getInstance(it).acceptSuggestion() }
  }
}

/** Dismisses the suggestion shown in the selected editor (action `aiplugin.DismissSuggestions`). */
class DismissSuggestionsAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = session(e)?.suggestion != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { SuggestionManager.getInstance(it).dismissSuggestions() }
  }
}

/** Takes back the last suggestion accepted in the selected editor (action `aiplugin.UndoSuggestion`). */
class UndoSuggestionAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = session(e)?.canUndo() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { SuggestionManager.getInstance(it).undoSuggestion() }
  }
}

/** Makes the last undone suggestion of the selected editor again (action `aiplugin.RedoSuggestion`). */
class RedoSuggestionAction : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = session(e)?.canRedo() == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { SuggestionManager.getInstance(it).redoSuggestion() }
  }
}
