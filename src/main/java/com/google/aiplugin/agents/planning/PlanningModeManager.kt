package com.google.aiplugin.agents.planning

import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Planning mode: the agent writes an implementation plan, which the user reviews (comments,
 * approves) before the agent carries it out. State per chat session [id].
 */
interface PlanningModeManager {
  fun initializeIfNecessary(id: String)

  suspend fun onSessionOpened(id: String)

  fun onAgentStart(id: String)

  fun onAgentEnd(id: String)

  fun markPlanApproved(id: String)

  fun onPlanModified(id: String)

  fun onSessionDeleted(id: String)

  fun getPlanFile(id: String): StateFlow<VirtualFile?>

  fun isPlanApproved(id: String): StateFlow<Boolean>

  fun onPlanApproved(id: String)

  fun onSubmitComments(id: String)

  fun consumePendingComments(id: String): Pair<String, MarkdownArtifactComments>?

  fun getPendingComments(id: String): Flow<MarkdownArtifactComments>

  suspend fun updatePlanFileAndCommentingSession(id: String)

  companion object {
    fun getInstance(project: Project): PlanningModeManager = project.getService(PlanningModeManager::class.java)
  }
}

/** The text of this file, read from disk. */
internal fun VirtualFile.getContent(): Result<String> = runCatching { String(contentsToByteArray(), charset) }

/** Writes [content] as the text of this file. */
internal fun VirtualFile.setContent(content: String) {
  setBinaryContent(content.toByteArray(charset))
}
