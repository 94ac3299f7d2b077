package com.google.tools.intellij.aiplugin.completion

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager

// The next-edit suggestion's actions (their shortcuts in plugin.xml: Tab, Escape, Ctrl+Alt+Z, Ctrl+Alt+Shift+Z).
// Each is enabled only while it applies to the selected editor, so the keys keep their usual meaning otherwise.

/**
 * A next-edit suggestion action: enabled while next-edit suggestions are and [applies] holds for the
 * selected editor's session; it calls [perform] on the project's [SuggestionManager].
 */
abstract class SuggestionAction(
  private val applies: (SuggestionSession) -> Boolean,
  private val perform: (SuggestionManager) -> Unit,
) : AnAction() {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val project = e.project
    val manager = project?.let { SuggestionManager.getInstance(it) }
    val editor = project?.let { FileEditorManager.getInstance(it).selectedTextEditor }
    e.presentation.isEnabled = manager != null && editor != null && manager.isEnabled() && manager.getSession(editor)?.let(applies) == true
  }

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { perform(SuggestionManager.getInstance(it)) }
  }
}

/** Accepts the suggestion shown in the selected editor (action `aiplugin.AcceptSuggestion`). */
class AcceptSuggestionAction : SuggestionAction({ it.hasValidSuggestions() }, SuggestionManager::acceptSuggestion)

/** Dismisses the suggestion shown in the selected editor (action `aiplugin.DismissSuggestions`). */
class DismissSuggestionsAction : SuggestionAction({ it.suggestion != null }, SuggestionManager::dismissSuggestions)

/** Takes back the last suggestion accepted in the selected editor (action `aiplugin.UndoSuggestion`). */
class UndoSuggestionAction : SuggestionAction({ it.canUndo() }, SuggestionManager::undoSuggestion)

/** Makes the last undone suggestion of the selected editor again (action `aiplugin.RedoSuggestion`). */
class RedoSuggestionAction : SuggestionAction({ it.canRedo() }, SuggestionManager::redoSuggestion)
