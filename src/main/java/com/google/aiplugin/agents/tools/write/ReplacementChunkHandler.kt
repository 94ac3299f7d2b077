/*
 * Applies a tool call's replacement chunks to a file through its IDE document, returning early
 * with an error response at each failed check. The file and document are resolved first, then the
 * edit is refused if the document tracker's checksum shows the text changed since the agent last
 * recorded it. The replacement processor computes the new text and a diff, and the diff goes into
 * a WRITE permission request. After approval the new content is written inside a write command
 * wrapped in a local history action on the EDT. When the critic flag is on, the file is analyzed
 * before and after the edit, and the warning changes are added to the step payload.
 */
package com.google.aiplugin.agents.tools.write

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.tools.idea.studiobot.applyDiffToDocument
import com.google.aiplugin.agents.AgentsCoreBundle
import com.google.aiplugin.agents.findVirtualFile
import com.google.aiplugin.agents.localhistory.DEFAULT_GEMINI_ACTIVITY_ID
import com.google.aiplugin.agents.tools.ToolFileInfoFactory
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.analyze.FileCritic
import com.google.aiplugin.agents.tools.analyze.Warning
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
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.ReadonlyStatusHandler
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A handler that replaces text in a file based on provided ReplacementChunks.
 */
class ReplacementChunkHandler(
  private val context: ToolContext,
  internal val args: ReplacementChunkArgs,
  private val localFileSystem: VirtualFileSystem,
) : ToolHandler {

  override suspend fun run(
    step: MutableToolCallStep,
    trajectory: Trajectory,
  ) {
    // The payload holds only the args at first and is published right away, so the step has a
    // payload even when a later check returns early.
    var payload = ReplacementChunkPayload(args = args)
    step.updatePayload(payload)

    val virtualFile =
      try {
        // An IOException becomes an ERR_IO_EXCEPTION response, while a null result is reported
        // separately as file not found.
        findVirtualFile(args.absolutePath, localFileSystem, true)
      } catch (ex: IOException) {
        step.setResponse(
          Response.error(
            "error accessing file: ${ex.message}",
            ToolExecutionStatus.ERR_IO_EXCEPTION,
          ),
        )
        return
      }

    if (virtualFile == null) {
      step.setResponse(Response.error("file not found", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
      return
    }

    val project = context.project
    val fileInfo = ToolFileInfoFactory.fromVirtualFile(virtualFile, project)
    payload = payload.copy(displayFileName = fileInfo.displayName)
    step.updatePayload(payload)

    // The document is read inside a read action, and a null document ends the call with
    // ERR_FILE_NOT_FOUND.
    val document =
      readAction { FileDocumentManager.getInstance().getDocument(virtualFile) }
        ?: run {
          step.setResponse(
            Response.error("could not get document", ToolExecutionStatus.ERR_FILE_NOT_FOUND),
          )
          return
        }

    val documentTracker = context.documentTracker
    // The check runs only when a checksum was recorded for this path; with none, the edit goes
    // ahead. A mismatch means the text changed since the agent's last write, so the diff would be
    // computed against text the agent never saw.
    documentTracker.getChecksum(args.absolutePath)?.let { checksum ->
      val currentDocumentChecksum = AgentDocumentTracker.calculateChecksum(document.text)
      if (currentDocumentChecksum != checksum) {
        step.setResponse(Response.fileModifiedBySomeoneElse(args.absolutePath))
        return
      }
    }

    // Each argument chunk is copied field by field into the domain ReplacementChunk that the
    // processor takes.
    val domainChunks =
      args.replacementChunks.map { chunk ->
        ReplacementChunk(
          targetContent = chunk.targetContent,
          replacementContent = chunk.replacementContent,
          startLine = chunk.startLine,
          endLine = chunk.endLine,
          allowMultiple = chunk.allowMultiple,
        )
      }

    // The result is computed from the document's current text with a default config, giving an
    // error message and diff info that holds the diff string and the post-edit text.
    val replaceResult =
      ReplacementChunkProcessor.handleReplaceFileContent(document.text, domainChunks, ApplyReplacementsConfig())

    // A non-blank error message together with a non-empty diff means that
    // only some of the chunks could be applied.
    val partialAppliedMessage =
      if (replaceResult.errorMessage.isNotBlank() &&
        replaceResult.diffInfo.diffString?.isNotBlank() == true
      ) {
        "Partial edit applied, some replacement blocks could not be applied:\n" +
          replaceResult.errorMessage + "\n"
      } else {
        ""
      }

    // Errors and nothing left to apply: every replacement failed.
    if (replaceResult.errorMessage.isNotBlank() && replaceResult.diffInfo.diffString.isNullOrBlank()) {
      // This path is reached only when errors exist and the diff is null or blank; for example,
      // two chunks whose target text is found nowhere.
      step.setResponse(
        Response.error(
          "All replacements failed:\n" + replaceResult.errorMessage,
          ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
        ),
      )
      return
    }
    // The diff is put into the payload before the permission request is made.
    payload = payload.copy(diffInfo = replaceResult.diffInfo)
    step.updatePayload(payload)

    // Require explicit user approval (WRITE permission)
    val approvalRequest =
      FilePermissionRequest.request(
        permissionContext = PermissionChecker.Context(context.project, context.permissionChecker),
        filePath = args.absolutePath,
        file = virtualFile,
        operation = FilePermission.FileOperation.WRITE,
        diffString = replaceResult.diffInfo.diffString,
      )
    // When approval is not given, nothing is written and this method sets no response of its own.
    if (!context.isPermissionApproved(step, approvalRequest)) {
      return
    }

    context.fileInteractionReporter.registerInteraction(
      virtualFile,
      FileInteractionListener.InteractionType.WRITE,
    )

    // Critic: analyze the resolved virtual file BEFORE applying the
    // replacement (preserves pre-edit baseline).
    val errors =
      if (StudioBotFlags.getInstance().isAgentCriticEnabled) {
        // This pre-edit analysis is the baseline for the post-edit comparison; null here also
        // skips the flush in the write command and all later analysis.
        FileCritic.analyzeFile(project, virtualFile)
      } else {
        null
      }

    // The flag is set inside the Runnable and checked after the EDT block, because return@Runnable
    // only leaves the lambda.
    var readOnly = false
    withContext(Dispatchers.EDT) {
      LocalHistory.getInstance()
        .let { history ->
          AiCodeEditingActionListener.setCodeEditingAction(
            AiCodeEditingActionListener.CodeEditingAction.AI_CODE_GENERATION
          )
          // Both the write and the save fall inside one local history action, and finish runs in
          // the finally block even if the write command throws.
          val action =
            history.startAction(
              "Agent Mode - replace text",
              DEFAULT_GEMINI_ACTIVITY_ID
            )
          try {
            WriteCommandAction.runWriteCommandAction(
              project,
              AgentsCoreBundle.message(
                "sml.studiobot.tools.file.edit.command.name",
                File(args.absolutePath).name,
              ),
              null,
              Runnable {
                // Only files in project content get the writability check; other files are written
                // without it.
                if (ProjectFileIndex.getInstance(project).isInContent(virtualFile)) {
                  val status = ReadonlyStatusHandler.getInstance(project)
                    .ensureFilesWritable(listOf(virtualFile))
                  if (status.hasReadonlyFiles()) {
                    readOnly = true
                    return@Runnable
                  }
                }
                // The post-edit text computed earlier replaces the document's text through a diff,
                // and saving then brings the file on disk up to date.
                val newContent = replaceResult.diffInfo.after!!
                applyDiffToDocument(document, newContent)
                FileDocumentManager.getInstance().saveDocument(document)
                if (errors != null) {
                  // Pending document edits are flushed only when a pre-edit baseline exists, so
                  // that the post-edit analysis sees the new text.
                  FileCritic.flushDocumentEdits(project, document)
                }
              },
            )
          } finally {
            action.finish()
          }
        }
    }

    if (readOnly) {
      step.setResponse(Response.error("file is read-only", ToolExecutionStatus.ERR_IO_EXCEPTION))
      return
    }

    // The checksum of the text the agent just wrote is recorded, so the next call's staleness
    // check compares against this edit and not the older text.
    context.documentTracker.setChecksum(
      args.absolutePath,
      AgentDocumentTracker.calculateChecksum(document.text),
    )

    // Critic: analyze post-edit errors and diff
    val previouslyIntroduced = FileCritic.getPreviouslyIntroducedWarnings(trajectory, args.absolutePath)
    // The post-edit analysis compares against the baseline and also against warnings that earlier
    // steps in the trajectory already introduced for this path.
    val analysisResult = errors?.let { FileCritic.analyzeChanges(project, virtualFile, it, previouslyIntroduced) }

    // Build response message, prefixed by the partial-failure block if any.
    val successMessage = "file was written"
    val replacementMessage =
      if (analysisResult != null) {
        // When describe returns null, the plain success text is used.
        analysisResult.describe(
          baseInfo = successMessage,
          project = project,
          virtualFile = virtualFile,
        ) ?: successMessage
      } else {
        successMessage
      }
    // With a partial edit, the message reads "Partial edit applied, some replacement blocks could
    // not be applied:", then the error lines, then the analysis text or "file was written".
    val newMessage = partialAppliedMessage + replacementMessage

    // Track the introduced warnings if analysis was done
    if (analysisResult != null) {
      // Introduced, fixed and still-present warnings are each turned into critic issues for the
      // payload and its header text.
      val introduced = analysisResult.introduced.map(Warning::toCriticIssue)
      val fixed = analysisResult.fixed.map(Warning::toCriticIssue)
      val stillPresent = analysisResult.stillPresent.map(Warning::toCriticIssue)
      val headerText =
        CriticIssueSummaryUtils.getHeaderText(
          issuesAdded = introduced,
          issuesFixed = fixed,
          issuesStillExisting = stillPresent,
          approvalStatus = UserApprovalProvider.ApprovalStatus.AutoApproved,
        )
      payload =
        payload.copy(
          criticResult =
            CriticResult(
              introduced = introduced,
              fixed = fixed,
              stillPresent = stillPresent,
              summaryText = headerText,
            ),
        )
    }
    // The final payload, with the critic result when analysis ran, is published before the success
    // response is set.
    step.updatePayload(payload)

    step.setResponse(Response.success(newMessage))
  }
}
