/*
 * Turns the text on the caret's line, or the selection, into an instruction for code generation
 * and passes it, with the file, language and caret, to the diff-view generation flow on a
 * background coroutine. update shows the action only for an EditorImpl whose language is known.
 * actionPerformed repeats those checks and returns quietly if any of them fails.
 */
package com.google.tools.intellij.aiplugin.generation

import com.android.studio.ml.FileContext
import com.android.studio.ml.TransformRequest
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Generates code from the instruction on the caret's line (or the selection) and shows it as a
 * diff of the file, as the gutter's generate icon does.
 */
class GenerateCodeAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val editor = e.getData(CommonDataKeys.EDITOR)
    // This runs on a background thread (BGT), so it only reads data from the event and the editor.
    e.presentation.isEnabledAndVisible = e.project != null && editor is EditorImpl && editor.getLanguage() != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) as? EditorImpl ?: return
    val file = editor.virtualFile ?: return
    val language = editor.getLanguage() ?: return
    val document = editor.document
    val line = document.getLineNumber(editor.caretModel.offset)
    val selection = editor.selectionModel
    val range =
      if (selection.hasSelection()) TextRange(selection.selectionStart, selection.selectionEnd)
      else TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))
    // Comment markers are stripped from the front: "  // add a logger " trims to "// add a
    // logger", which becomes "add a logger". The plain trim comes first so that leading spaces
    // don't hide the markers.
    val instruction = document.getText(range).trim().trimStart('/', '*', '#', ' ')
    // A blank line, or one holding only comment markers, sends no request.
    if (instruction.isEmpty()) return
    val request =
      TransformRequest.CustomTransform(
        query = instruction,
        files = listOf(FileContext(file, language, listOf(FileContext.CaretInfo(editor.caretModel.offset, range)), editor, null)),
      )
    // The icon is tied to the caret's line, and clicking it runs this action again.
    val renderer = InlineCompletionGutterActionIconRenderer(line, this)
    // Each run gets a new scope with no parent job, so nothing here cancels the generation once it
    // has started.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
      GenerateManualInlineCompletionActionWithDiffViewActionPerformed(project, renderer, request, editor).run()
    }
  }
}
