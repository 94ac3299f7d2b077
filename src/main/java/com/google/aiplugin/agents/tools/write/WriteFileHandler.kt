/*
 * Writes an agent tool call's requested text to a file, creating the file first when it does not
 * exist, and reports progress and outcome on the tool call step. The run method drives every stage
 * in order: permission check, file creation, diff building through checkAndParseFileChange, a
 * checksum guard against outside edits, the document edit inside a write command with a local
 * history action, and an optional critic pass before and after the write. Each stage refreshes the
 * step's payload with what is known so far, and most failures set an error response and return
 * early.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.studiobot.agentsdk.io.AgentDocumentTracker
import com.google.studiobot.agentsdk.io.fileModifiedBySomeoneElse
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.tools.CriticResult
import com.google.studiobot.agentsdk.tools.FileInteractionListener
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.history.LocalHistory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles one write-file tool call, using the given file system to look up and create the target
 * path named in args.
 */
class WriteFileHandler(
  private val context: ToolContext,
  internal val args: WriteFileToolArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {

  /**
   * Outcome of checking a proposed write: either an editable document with its diff, an error
   * carrying a tool status, or a success-like case where nothing has to be written.
   */
  sealed interface FileCheckResult {
    class Ok(val document: Document, val diffInfo: DiffInfo) : FileCheckResult

    class Error(val message: String, val executionStatus: ToolExecutionStatus) : FileCheckResult

    class NoChangeNeeded(val message: String) : FileCheckResult
  }

  /**
   * Loads the IntelliJ document for the file under a read action and compares it with the new
   * text, returning Ok with a diff only when a write is actually needed.
   */
  suspend fun checkAndParseFileChange(
    virtualFile: VirtualFile,
    newText: String,
    isNewFile: Boolean,
  ): FileCheckResult {

    // A file whose document cannot be loaded is reported as not found rather than as an IO error.
    val document =
      readAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: return FileCheckResult.Error(
          "could not get document",
          ToolExecutionStatus.ERR_FILE_NOT_FOUND,
        )

    // For a new file the identical-text shortcut is skipped, so writing empty text to a freshly
    // created empty file still counts as a change and the file is kept.
    if (!isNewFile && newText == document.text) {
      return FileCheckResult.NoChangeNeeded(
        "new text is identical to the file's current contents",
      )
    }
    // The diff runs from the current document text to the requested text, so for a new file it is
    // measured against the empty file that was just created.
    val diffInfo = getDiffInfo(document.text, newText)
    return FileCheckResult.Ok(document, diffInfo)
  }

  override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
    val project = context.project
    var payload = WriteFileToolPayload(args = args)

    step.updatePayload(payload)

    // A null result means the path does not exist yet, which marks this call as creating a new
    // file.
    val existingFile = args.absolutePath.findVirtualFile(localFileSystem, refreshIfNeeded = true)
    payload = payload.copy(isNewFile = existingFile == null)
    step.updatePayload(payload)

    // Check permissions.
    val permissionContext = PermissionChecker.Context(context.project, context.permissionChecker)
    val permissionRequest =
      FilePermissionRequest.request(
        permissionContext,
        args.absolutePath,
        virtualFile = existingFile,
        operation = FilePermission.FileOperation.WRITE,
        content = args.text,
      )
    // When permission is not granted the method stops before anything is created or written.
    if (!context.isPermissionApproved(step, permissionRequest)) {
      return
    }

    // Create the file if it doesn't already exist.
    val virtualFile: VirtualFile =
      existingFile
        ?: try {
          // Creation can fail either by throwing IOException or by returning null; both cases end
          // with ERR_IO_EXCEPTION, and only the thrown form includes a message.
          createFile(localFileSystem, args.absolutePath)
        } catch (e: IOException) {
          step.setResponse(
            Response.error(
              "could not create file: ${e.message}",
              ToolExecutionStatus.ERR_IO_EXCEPTION,
            ),
          )
          return
        }
        ?: run {
          step.setResponse(
            Response.error("could not create file", ToolExecutionStatus.ERR_IO_EXCEPTION),
          )
          return
        }

    // Update display name payload info.
    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    payload = payload.copy(displayName = fileInfo.displayName)
    step.updatePayload(payload)

    // Generate and store diff info.
    val fileCheckResult = checkAndParseFileChange(virtualFile, args.text, existingFile == null)
    val fileCheckOkResult =
      when (fileCheckResult) {
        is FileCheckResult.Ok -> fileCheckResult
        is FileCheckResult.NoChangeNeeded -> {
          // This case represents a state where there's nothing to do.
          // This is considered a success.
          step.setResponse(Response.success("file already contains the specified content"))
          return
        }
        is FileCheckResult.Error -> {
          // Delete the file if the generation failed and the file was just created
          if (existingFile == null) {
            // Only a file created by this call is deleted, so a failed call leaves no stray empty
            // file behind; existing files are never removed here.
            writeAction { virtualFile.delete(this) }
          }

          // return early with error
          step.setResponse(Response.error(fileCheckResult.message, fileCheckResult.executionStatus))
          return
        }
      }
    payload = payload.copy(diffInfo = fileCheckOkResult.diffInfo)
    step.updatePayload(payload)

    // Check if the file changed since the request began.
    val knownChecksum = context.documentTracker.getChecksum(args.absolutePath)
    // The guard applies only to paths the document tracker already holds a checksum for; untracked
    // paths are written without it.
    if (knownChecksum != null) {
      val actualChecksum =
        if (existingFile == null) -1L
        else AgentDocumentTracker.calculateChecksum(fileCheckOkResult.document.text)
      if (actualChecksum != knownChecksum) {
        if (existingFile == null) {
          writeAction { virtualFile.delete(this) }
        }
        step.setResponse(Response.fileModifiedBySomeoneElse(args.absolutePath))
        return
      }
    }

    // Register the write interaction.
    context.fileInteractionReporter.registerInteraction(
      virtualFile,
      FileInteractionListener.InteractionType.WRITE,
    )

    // Analyze file before writing.
    val analysisBeforeWrite =
      if (!StudioBotFlags.getInstance().isAgentCriticEnabled) {
        null
      } else {
        // The pre-write analysis is kept as a baseline; whether it is null later decides both the
        // document flush and the post-write comparison.
        FileCritic.analyzeFile(project, virtualFile)
      }

    // Write to the document.
    var fileIsReadOnly = false
    // The write command and local history action run on the EDT, and the suspend function resumes
    // on its original dispatcher afterwards.
    withContext(Dispatchers.EDT) {
      val localHistory = LocalHistory.getInstance()
      val agentMessage = "Agent Mode - write file"
      AiCodeEditingActionListener.setCodeEditingAction(
        AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION,
      )
      // Groups the edit as one local history action so the agent's write can be found in history;
      // finish is called in finally even if the command throws.
      val history = localHistory.startAction(agentMessage, DEFAULT_GEMINI_ACTIVITY_ID)
      try {
        val commandName = File(args.absolutePath).name
        WriteCommandAction.runWriteCommandAction(
          project,
          AgentsCoreBundle.message("sml.studiobot.tools.file.edit.command.name", commandName),
          null, // groupId
          { // runnable
            // The read-only check applies only to files in project content; files outside it are
            // edited without asking the read-only status handler.
            if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
              val status =
                ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(listOf(virtualFile))
              if (status.hasReadonlyFiles()) {
                // The flag records the refusal because the lambda can only leave the command, not
                // the run method; it is checked once control is back off the EDT.
                fileIsReadOnly = true
                return@runWriteCommandAction
              }
            }
            applyDiffToDocument(fileCheckOkResult.document, args.text)
            // Saving right after the edit keeps the file on disk in step with the document whose
            // text is checksummed below.
            FileDocumentManager.getInstance().saveDocument(fileCheckOkResult.document)
            if (analysisBeforeWrite != null) {
              // Flushing is only needed when a critic baseline exists, so the post-write analysis
              // sees the edited document.
              FileCritic.flushDocumentEdits(project, fileCheckOkResult.document)
            }
          },
          *arrayOfNulls<PsiFile>(0),
        )
      } finally {
        history.finish()
      }
    }

    if (fileIsReadOnly) {
      step.setResponse(Response.error("file is read-only", ToolExecutionStatus.ERR_IO_EXCEPTION))
      return
    }

    // Recording the checksum of the written text lets the next write to this path pass the guard
    // unless the file is changed in between.
    context.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(fileCheckOkResult.document.text),
    )

    // Analyze file after writing.
    val previouslyIntroducedErrors =
      FileCritic.getPreviouslyIntroducedWarnings(trajectory, args.absolutePath)
    val analysisAfterWrite =
      analysisBeforeWrite?.let {
        FileCritic.analyzeChanges(project, virtualFile, it, previouslyIntroducedErrors)
      }

    // Report critic results to the user
    val message =
      analysisAfterWrite?.describe("file was written", project, virtualFile) ?: "file was written"

    // Propagate critic information to the client.
    analysisAfterWrite?.let { changes ->
      val introduced = changes.introduced.map { FileCritic.toCriticIssue(it) }
      val fixed = changes.fixed.map { FileCritic.toCriticIssue(it) }
      val stillPresent = changes.stillPresent.map { FileCritic.toCriticIssue(it) }
      // The summary header is built as auto-approved, since this write never waits for the user to
      // approve critic findings.
      payload =
        payload.copy(
          criticResult =
            CriticResult(
              introduced = introduced,
              fixed = fixed,
              stillPresent = stillPresent,
              summaryText =
                CriticIssueSummaryUtils.getHeaderText(
                  issuesAdded = introduced,
                  issuesFixed = fixed,
                  issuesStillExisting = stillPresent,
                  approvalStatus = UserApprovalProvider.ApprovalStatus.AutoApproved,
                ),
            ),
        )
      step.updatePayload(payload)
    }

    // Success is reported even when the critic found issues; those issues travel in the message
    // and payload instead.
    step.setResponse(Response.success(message))
  }
}
