/*
 * Starts a change review from the agent's changes drawer when the change review agent flag is on.
 * launchReview opens a review session with the agent-drawer entry point and gives it a lambda that
 * turns each drawer file into a FileChange and maps each path to its new text. Added or modified
 * files whose document cannot be read are logged and dropped, so the review can cover fewer files
 * than were passed in.
 */
package com.google.tools.aiplugin.editor.changereview.actions

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.ChangesDrawerReviewLauncher
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewSessionManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Paths

class AgentDrawerLauncher : ChangesDrawerReviewLauncher {
  /**
   * The flag is read on every call, so availability follows the flag's current value.
   */
  override fun isEnabled(): Boolean = StudioBotFlags.getInstance().isChangeReviewAgentEnabled

  override fun launchReview(
    sessionId: String,
    project: Project,
    files: List<ChangesDrawerReviewLauncher.FileToReview>,
  ) {
    ChangeReviewSessionManager.getInstance(project).createSession(
      ChangeReviewEvent.EntryPoint.AGENT_DRAWER
    ) {
      // toFileChange suspends for read actions, so the lambda given to createSession must allow
      // suspension; null results are dropped here.
      val fileChanges = files.mapNotNull { it.toFileChange(sessionId) }
      // Changes with a null newContent are left out of the map, and with toMap a repeated path
      // keeps its last entry.
      val targetFileContents = fileChanges
        .mapNotNull { it.newContent?.let { content -> it.path to content } }
        .toMap()
      fileChanges to targetFileContents
    }
  }

  /**
   * Deleted files always yield a change.
   */
  private suspend fun ChangesDrawerReviewLauncher.FileToReview.toFileChange(sessionId: String): FileChange? =
    when (this) {
      is ChangesDrawerReviewLauncher.AddedFile -> {
        // An added file has no original, so the diff runs from null to the document's current
        // text.
        val currentText = readAction { virtualFile.findDocument()?.text }
        if (currentText != null) {
          FileChange(
            sessionId = sessionId,
            path = virtualFile.toNioPathOrNull() ?: Paths.get(virtualFile.path),
            file = virtualFile,
            diffInfo = getDiffInfo(null, currentText),
            wasAdded = true,
          )
        } else {
          // Returning null makes the mapNotNull in launchReview skip this file rather than fail
          // the session.
          thisLogger().error("Added file should not have missing document")
          null
        }
      }

      is ChangesDrawerReviewLauncher.DeletedFile ->
        FileChange(
          sessionId = sessionId,
          path = path ?: virtualFile?.toNioPathOrNull() ?: Paths.get(virtualFile?.path ?: ""),
          file = virtualFile,
          diffInfo = getDiffInfo(originalContents, null),
          wasAdded = false,
          wasDeleted = true,
        )

      is ChangesDrawerReviewLauncher.ModifiedFile -> {
        // The diff runs from the drawer's original contents to the document text read under a read
        // action.
        val currentText = readAction { virtualFile.findDocument()?.text }
        if (currentText != null) {
          FileChange(
            sessionId = sessionId,
            path = virtualFile.toNioPathOrNull() ?: Paths.get(virtualFile.path),
            file = virtualFile,
            diffInfo = getDiffInfo(originalContents, currentText),
            wasAdded = false,
          )
        } else {
          thisLogger().error("Modified file should not have missing document")
          null
        }
      }
    }
}
