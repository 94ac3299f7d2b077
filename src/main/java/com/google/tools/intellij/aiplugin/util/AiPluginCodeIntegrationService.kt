/*
 * Applies the file change that came with a chat code block, or reverts it, and records which
 * happened. Each call reads the change's isAccepted flag. If it is true, the call restores the
 * original text, or deletes a file that did not exist before, and clears the flag. Otherwise the
 * call shows the new text in a diff session or writes it at once, and sets the flag. Repeated
 * calls therefore alternate between applying and rolling back.
 */
package com.google.tools.intellij.aiplugin.util

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/**
 * Applies the file change the server sent with a chat code block ("Apply changes"): shown as a
 * diff to accept, or written at once; a change applied before is rolled back to the file's
 * original text instead.
 */
@Service(Service.Level.APP)
class AiPluginCodeIntegrationService {
  /**
   * Whether this call applies or rolls back depends only on fileChange.isAccepted.
   */
  fun integrateCodeBlock(
    request: TransformRequest.IntegrateCodeBlock,
    addedRemovedCharacters: Int,
    changedLines: Int,
    virtualFile: VirtualFile?,
    fileChange: IntegrateCodeBlockMetadata.FileChange,
    chatMetadata: ChatMetadata?,
    addedLines: Int,
    language: String?,
  ) {
    val project = request.project
    // Both the rollback and the accept event carry this same data.
    val data = mapOf(
      "traceId" to chatMetadata?.traceId, "language" to language, "characters" to addedRemovedCharacters,
      "changedLines" to changedLines, "addedLines" to addedLines,
    )
    if (fileChange.isAccepted.value == true) {
      val original = fileChange.originalText
      // A null original text means the file did not exist before the change, so rolling back
      // deletes it.
      if (original == null) {
        WriteCommandAction.runWriteCommandAction(project) { virtualFile?.delete(this) }
      } else {
        write(project, virtualFile, fileChange.filePath, original)
      }
      // Cleared so the next call applies the change again.
      fileChange.isAccepted.value = false
      UsageTrackerService.getInstance().track("cloudcode.aipp.chat.codeBlock.rolledBack", data)
      return
    }
    if (request.showDiffViewer) {
      // With no existing file, the diff session is offered a new file at the change's path.
      val modified =
        if (virtualFile == null) ModifiedFile.NewFile(fileChange.filePath, fileChange.newText)
        else ModifiedFile.EditedFile(virtualFile, fileChange.newText)
      val result = TransformResult(originalRequest = request, modifiedFiles = listOf(modified))
      (request.botDiffLauncher ?: BotDiffLauncher.INSTANCE).showTransformSession(project, result)
    } else {
      write(project, virtualFile, fileChange.filePath, fileChange.newText)
    }
    // Set once the change is shown or written, so the next call takes the rollback branch.
    fileChange.isAccepted.value = true
    UsageTrackerService.getInstance().track("cloudcode.aipp.chat.codeBlock.accepted", data)
  }

  /** Puts [text] into the file at [path] (its document when it has one), making the file if it is new. */
  private fun write(project: com.intellij.openapi.project.Project, virtualFile: VirtualFile?, path: String, text: String) {
    WriteCommandAction.runWriteCommandAction(project) {
      // If the file is missing or invalid, an empty file is created on disk and looked up again.
      // If that lookup fails, nothing is written.
      val file = virtualFile?.takeIf { it.isValid } ?: run {
        File(path).parentFile?.mkdirs()
        File(path).writeText("")
        LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
      } ?: return@runWriteCommandAction
      val document = FileDocumentManager.getInstance().getDocument(file)
      // The document is preferred, so open editors see the text at once. A file with no document
      // is written straight to disk.
      if (document != null) document.setText(text) else File(path).writeText(text)
    }
  }
}
