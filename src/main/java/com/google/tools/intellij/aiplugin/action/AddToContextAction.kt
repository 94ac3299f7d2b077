/*
 * Offers a context-menu action that adds either editor content or the active terminal to the chat
 * context drawer. getSource classifies the event, and both update and actionPerformed branch on
 * that result. update decides visibility and label, and actionPerformed builds the attachment and
 * hands it to ContextDrawerPersister. Both methods check editor selection and terminal selection
 * in the same way, so the label shown matches what gets attached. Feature flags gate only update;
 * actionPerformed does not recheck them.
 */
package com.google.tools.intellij.aiplugin.action

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.TERMINAL_ICON
import com.android.studio.ml.TerminalService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.getKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ContextDrawerAttachment
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerPersister
import com.android.studio.ml.bot.ui.compose.timeline.toContextDrawerAttachment
import com.google.studiobot.ui.querybox.TerminalReference
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.terminal.JBTerminalWidget
import com.jediterm.terminal.ui.TerminalPanel

/** Adds the current file, the editor selection or the active terminal to the chat context drawer. */
class AddToContextAction : DumbAwareAction() {

  /**
   * Runs update on the UI thread, where the editor selection and terminal state are read directly.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val project = e.project
    // Starts hidden, so every early return below leaves the action unavailable.
    presentation.isEnabledAndVisible = false

    if (project == null || !StudioBotFlags.getInstance().isContextAttachmentEnabled) {
      return
    }
    val source = getSource(e)
    // A file source needs both the context-attachment flag and the snippet flag before it is
    // shown.
    if (source == Source.FILE && FeatureFlagsService.getInstance().isChatSnippetContextEnabled) {
      val editor = e.getData(CommonDataKeys.EDITOR) ?: return
      presentation.setEnabledAndVisible(true)

      // The label tells the user whether only the selection or the whole file will be added.
      if (editor.selectionModel.hasSelection()) {
        presentation.text = SmlIjBundle.message("aiplugin.actions.addToContext.file.selection")
      } else {
        presentation.text = SmlIjBundle.message("aiplugin.actions.addToContext.file")
      }
    }

    if (source == Source.TERMINAL && StudioBotFlags.getInstance().isTerminalSelectionEnabled) {
      // With no active terminal, the return leaves the action hidden.
      val activeTerminal = TerminalService.getInstance(project).activeTerminal ?: return
      // The terminal option is offered only when nothing is selected in it; a terminal with a
      // selection stays hidden.
      if (activeTerminal.selectedText == null) {
        presentation.text =
          SmlIjBundle.message(
            "aiplugin.actions.addToContext.text",
            "Gemini: ",
            "Current Terminal",
          )
        presentation.setEnabledAndVisible(true)
      }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val source = getSource(e)
    if (source == Source.FILE) {
      val editor = e.getData(CommonDataKeys.EDITOR)
      val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
      if (editor != null && editor.selectionModel.hasSelection()) {
        val startOffset = editor.selectionModel.selectionStart
        val endOffset = editor.selectionModel.selectionEnd
        val document = editor.document
        // The selection is half-open, from selectionStart up to but not including selectionEnd.
        val selection = document.getText(TextRange(startOffset, endOffset))
        // Document line numbers start at zero, so for "ab\ncd" with offsets 0 to 4 selected,
        // startLine is 0 and endLine is 1.
        val startLine = document.getLineNumber(startOffset)
        val endLine = document.getLineNumber(endOffset)
        val path = file.path
        // A path of "/w/p/src/A.kt" with base "/w/p" becomes "/src/A.kt", keeping its leading
        // slash; without a base path the full path is kept.
        val workspaceRelativePath = path.removePrefix(project.basePath ?: "")
        // Looking up PSI needs read access; a null result only means the attachment gets no icon.
        val psiFile = runReadAction { PsiManager.getInstance(project).findFile(file) }
        val attachment =
          Attachment.CodeSelection(
            file.path,
            workspaceRelativePath,
            null,
            runReadAction { psiFile?.getKeyedIconOrNull() },
            selection,
            startLine,
            endLine,
          )
        ContextDrawerPersister.getInstance().addAttachments(listOf(attachment))
      } else {
        // With no selection, or no editor, the whole file is attached.
        ContextDrawerPersister.getInstance()
          .addAttachments(listOf(fileToContextDrawerAttachment(file, project)))
      }
    } else if (source == Source.TERMINAL) {
      val terminal = TerminalService.getInstance(project).activeTerminal
      if (terminal != null) {
        // Matches update: the terminal is attached only when it has no selected text.
        if (terminal.selectedText == null) {
          ContextDrawerPersister.getInstance()
            .addAttachments(
              listOf(
                TerminalReference(
                    terminal.id,
                    true,
                    TERMINAL_ICON,
                  )
                  .toContextDrawerAttachment()
              )
            )
        }
      }
    }
  }

  enum class Source {
    FILE,
    TERMINAL,
    OTHER,
  }

  /**
   * The checks run in order, so an editor with a file is always FILE. A terminal component, or an
   * editor without a file, gives TERMINAL.
   */
  private fun getSource(event: AnActionEvent): Source {
    val file = event.dataContext.getData(CommonDataKeys.VIRTUAL_FILE)
    val editor = event.getData(CommonDataKeys.EDITOR)
    val comp = event.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)

    return when {
      editor != null && file != null -> Source.FILE
      comp is TerminalPanel || comp is JBTerminalWidget || editor != null -> Source.TERMINAL
      else -> Source.OTHER
    }
  }

  /** Converts the whole file into a context drawer attachment. */
  @VisibleForTesting
  fun fileToContextDrawerAttachment(file: VirtualFile, project: Project?): ContextDrawerAttachment {
    // Used when no selection exists and exposed so tests can build the whole-file attachment
    // directly.
    return file.toContextDrawerAttachment(
      project,
      null,
      true,
    )
  }
}
