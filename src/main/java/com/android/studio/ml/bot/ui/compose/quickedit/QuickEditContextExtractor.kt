package com.android.studio.ml.bot.ui.compose.quickedit

import com.android.studio.ml.bot.ui.compose.getKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.google.aiplugin.agents.projectRelativePath
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiManager

/**
 * Extracts context (file, selection, editor information) needed for the QuickEdit dialog.
 */
object QuickEditContextExtractor {

  /**
   * Gets the currently selected code from the editor as an [Attachment.CodeSelection] object.
   * If there is no selection, it creates a single-line selection under the current cursor.
   */
  fun selectedCode(project: Project, editor: Editor): Attachment.CodeSelection? =
    runReadAction {
      val document = editor.document
      val virtualFile =
        FileDocumentManager.getInstance().getFile(document) ?: return@runReadAction null

      val projectDir = ProjectUtil.guessProjectDir(project)
      val projectPath =
        if (projectDir != null) {
          // Falls back to the absolute path when the file lies outside the guessed project
          // directory, or when no directory is found.
          VfsUtilCore.getRelativePath(virtualFile, projectDir) ?: virtualFile.path
        } else {
          virtualFile.path
        }

      val selectionModel = editor.selectionModel
      val (code, startLine, endLine) =
        if (selectionModel.hasSelection()) {
          val text = selectionModel.selectedText.orEmpty()
          Triple(
            text,
            document.getLineNumber(selectionModel.selectionStart),
            document.getLineNumber(selectionModel.selectionEnd),
          )
        } else {
          val offset = editor.caretModel.primaryCaret.offset
          val lineNumber = document.getLineNumber(offset)
          val startOffset = document.getLineStartOffset(lineNumber)
          val endOffset = document.getLineEndOffset(lineNumber)
          // Without a selection only the caret line is used, trimmed of surrounding whitespace,
          // with startLine == endLine.
          val text = document.getText(TextRange(startOffset, endOffset)).trim()
          Triple(text, lineNumber, lineNumber)
        }

      val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
      Attachment.CodeSelection(
        filePath = virtualFile.path,
        projectRelativePath = projectPath,
        moduleName = ModuleUtilCore.findModuleForFile(virtualFile, project)?.name,
        fileIcon = psiFile?.getKeyedIconOrNull(),
        code = code,
        startLine = startLine,
        endLine = endLine,
      )
    }

  /**
   * Returns a Attachment representing the currently selected file in the Studio user interface.
   */
  fun currentFile(project: Project): Attachment.TextFile? {
    val fileEditorManager = FileEditorManager.getInstance(project)
    val activeFile = fileEditorManager.selectedEditor?.file ?: return null
    // Files not on the local file system have no NIO path and yield null.
    val currentPath = activeFile.toNioPathOrNull() ?: return null

    return Attachment.TextFile(
      path = currentPath,
      isDirectory = false,
      projectRelativePath = activeFile.projectRelativePath(project),
      exists = true,
    )
  }

  /**
   * Gets up to 1000 lines of context centered on the provided [contextCode].
   * The context is obtained from the code that is being
   * edited.
   *
   * @param contextCode The currently selected/edited code to center the context around.
   * @param editor The [Editor] instance containing the file.
   * @return The surrounding context text with its first and last line numbers.
   */
  fun surroundingContext(
    contextCode: Attachment.CodeSelection?,
    editor: Editor,
  ): Triple<String, Int, Int>? =
    runReadAction {
      val document = editor.document
      val totalLines = document.lineCount
      // Guards the line-offset lookups below against a document with no lines.
      if (totalLines == 0) return@runReadAction null

      // Fetching the start and end lines for the context code.
      val startLine = contextCode?.startLine ?: editor.caretModel.primaryCaret.logicalPosition.line
      val endLine = contextCode?.endLine ?: startLine

      // Split the remaining line budget evenly around the selection
      val selectionLines = endLine - startLine + 1
      val totalContextLines = 1000
      // A selection of 1000 lines or more gets no extra context. Integer halving can leave the
      // window one line short, e.g. 11 selected lines give 494 on each side, 999 in all.
      val remainingLines = maxOf(0, totalContextLines - selectionLines)
      val halfRemaining = remainingLines / 2

      var contextStartLine = maxOf(0, startLine - halfRemaining)
      var contextEndLine = minOf(totalLines - 1, endLine + halfRemaining)

      // Adjust window if we hit boundaries to ensure we get the full 1000 lines (or as close as possible)
      if (contextStartLine == 0) {
        contextEndLine = maxOf(contextEndLine, minOf(totalLines - 1, totalContextLines - 1))
      } else if (contextEndLine == totalLines - 1) {
        contextStartLine = minOf(contextStartLine, maxOf(0, totalLines - totalContextLines))
      }

      val startOffset = document.getLineStartOffset(contextStartLine)
      val endOffset = document.getLineEndOffset(contextEndLine)
      // getLineEndOffset excludes the final line's line break.
      val contextCode = document.getText(TextRange(startOffset, endOffset))

      Triple(contextCode, contextStartLine, contextEndLine)
    }
}
