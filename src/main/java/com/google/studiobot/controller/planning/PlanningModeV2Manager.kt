package com.google.studiobot.controller.planning

import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.trajectory.MarkdownArtifactComment
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor.MarkdownArtifactCommentingSession
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Project-level service that manages per-conversation state for planning mode v2.
 *
 * For each conversation it keeps a plan file flow, a commenting session on the implementation
 * plan, a pending comments flow and a job forwarding the session's pending comments into that
 * flow. Submitted comments are sent as user query payloads to the existing conversation.
 *
 * Entries are created via [update] and kept until the conversation is deleted via
 * [onConversationDeleted] or the service is disposed.
 */
@Service(Service.Level.PROJECT)
class PlanningModeV2Manager
constructor(
  val project: Project,
  val scope: CoroutineScope,
  private val edtDispatcher: CoroutineContext,
) : Disposable {

  // All maps are keyed by the conversation id and are concurrent because they are touched from
  // coroutines on different threads.
  private val planFileFlows = ConcurrentHashMap<String, MutableStateFlow<VirtualFile?>>()
  private val commentingSessions =
    ConcurrentHashMap<String, MarkdownArtifactCommentingSession>()
  private val pendingCommentsFlows =
    ConcurrentHashMap<String, MutableStateFlow<MarkdownArtifactComments?>>()

  // Uses Dispatchers.EDT for consuming comments; the primary constructor lets another dispatcher
  // be passed.
  constructor(
    project: Project,
    scope: CoroutineScope,
  ) : this(project, scope, Dispatchers.EDT)

  /**
   * Looks up the implementation plan of the conversation, publishes it to the plan file flow and
   * enables commenting on it. Does nothing if no plan file is found.
   */
  suspend fun update(trajectoryId: String) {
    // Without a plan file nothing changes, including an already existing session and its flags.
    val planFile = findPlanFile(trajectoryId) ?: return

    // Update the plan file flow before the commenting session is created.
    getOrCreatePlanFileFlow(trajectoryId).value = planFile

    // Ensure the commenting session exists and is enabled with comment submissions enabled.
    val existing = getOrCreateCommentingSession(trajectoryId, planFile)
    // Both flags are set on every update, also for a session that already existed.
    existing.commentingEnabled.value = true
    existing.canSubmitComments.value = true
  }

  /** Returns the state flow for the plan file; its value is null while no file has been loaded. */
  fun getPlanFileFlow(trajectoryId: String): StateFlow<VirtualFile?> =
    getOrCreatePlanFileFlow(trajectoryId).asStateFlow()

  /** Returns the flow of pending comments; its value is null while no comments are pending. */
  fun getPendingComments(trajectoryId: String): Flow<MarkdownArtifactComments?> =
    getOrCreatePendingCommentsFlow(trajectoryId).asStateFlow()

  /**
   * Consumes and clears the pending comments for the given conversation.
   *
   * Returns a pair of (filePath, comments) for formatting, or null if no comments.
   */
  fun consumePendingComments(trajectoryId: String): Pair<String, MarkdownArtifactComments>? {
    val commentingSession = commentingSessions[trajectoryId] ?: return null
    val comments = commentingSession.pendingComments.value
    // Empty comments return null and the session is left untouched.
    if (comments.isEmpty()) return null

    // If no plan file path is known, this returns before clearing, so the comments stay pending in
    // the session.
    val planFilePath = planFileFlows[trajectoryId]
      ?.value
      ?.path
      ?: return null

    // Clear the comments in the commenting session editor
    commentingSession.clearPendingComments()
    return planFilePath to comments
  }

  /**
   * Tears down all per-conversation state for a deleted conversation.
   *
   * Removes the plan file flow, clears the pending comments flow, cancels the forwarding job and
   * disposes the commenting session.
   */
  fun onConversationDeleted(trajectoryId: String) {
    planFileFlows.remove(trajectoryId)
    // The removed flow is set to null so collectors still holding it see no pending comments
    // rather than the last forwarded value.
    pendingCommentsFlows.remove(trajectoryId)?.value = null
    forwardJobs.remove(trajectoryId)?.cancel()
    commentingSessions.remove(trajectoryId)?.let { commentingSession ->
      Disposer.dispose(commentingSession)
    }
  }

  /** Disposes all per-conversation state and cancels forwarding jobs. */
  override fun dispose() {
    // Cancel all forwarding jobs first - they reference the commenting sessions
    forwardJobs.values.forEach { it.cancel() }
    forwardJobs.clear()

    // Dispose all commenting sessions
    commentingSessions.values.forEach { commentingSession -> Disposer.dispose(commentingSession) }
    commentingSessions.clear()
    planFileFlows.clear()
    pendingCommentsFlows.clear()
  }

  // Has the side effect of creating the artifact directory. singleOrNull yields null when no
  // child, or more than one child, has the plan file name.
  private suspend fun findPlanFile(conversationId: String): VirtualFile? {
    // Get the artifact directory, creating it if it doesn't exist yet.
    val artifactDir =
      ArtifactDirectory.getOrCreateArtifactDirectory(project, conversationId) ?: return null
    val children = artifactDir.children ?: return null
    // Return implementation plan if it exists in the artifact directory.
    return children.singleOrNull { it.name == Artifact.IMPLEMENTATION_PLAN.fileName }
  }

  private fun getOrCreatePlanFileFlow(trajectoryId: String): MutableStateFlow<VirtualFile?> =
    planFileFlows.getOrPut(trajectoryId) { MutableStateFlow(null) }

  private fun getOrCreatePendingCommentsFlow(
    trajectoryId: String
  ): MutableStateFlow<MarkdownArtifactComments?> =
    pendingCommentsFlows.getOrPut(trajectoryId) { MutableStateFlow(null) }

  private fun getOrCreateCommentingSession(
    conversationId: String,
    planFile: VirtualFile,
  ): MarkdownArtifactCommentingSession {
    // An existing session is returned as is, even if planFile differs from the file it was
    // registered with.
    val existing = commentingSessions[conversationId]
    if (existing != null) {
      return existing
    }
    val newCommentingSession =
      MarkdownArtifactCommentingSessionEditor.getInstance()
        .registerArtifactFile(
          project = project,
          file = planFile,
          artifactType = Artifact.IMPLEMENTATION_PLAN,
        )

    // Handle races with the map
    val previous = commentingSessions.putIfAbsent(conversationId, newCommentingSession)
    // Another caller stored a session for this id first, so the one just registered is disposed
    // and the stored one returned; forwarding is started only for the session that won the map.
    if (previous != null) {
      Disposer.dispose(newCommentingSession)
      return previous
    }

    startCommentForwarding(conversationId, newCommentingSession)
    return newCommentingSession
  }

  private val forwardJobs = ConcurrentHashMap<String, Job>()

  private fun startCommentForwarding(
    conversationId: String,
    commentingSession: MarkdownArtifactCommentingSession,
  ) {
    val pendingCommentsFlow = getOrCreatePendingCommentsFlow(conversationId)
    val job =
      scope.launch {
        // Runs until its job is cancelled in onConversationDeleted, dispose or a later
        // startCommentForwarding for the same id.
        commentingSession.pendingComments.collect { comments -> pendingCommentsFlow.value = comments }
      }
    // Cancelling any job already stored for the id keeps at most one collector writing into a
    // conversation's pending comments flow.
    forwardJobs[conversationId]?.cancel()
    forwardJobs[conversationId] = job
  }

  /**
   * Called when the user submits their plan comments.
   *
   * This pulls plan file related state from the commenting session and sends the user comments as
   * a user chat message.
   */
  internal suspend fun onSubmitComments(trajectoryId: String) {
    // The plan file is resolved before the comments are consumed, so a conversation without a plan
    // file keeps its pending comments.
    val planFile = getPlanFile(trajectoryId) ?: return

    // Consume the pending comments on the EDT.
    val comments =
      withContext(edtDispatcher) { consumePendingComments(trajectoryId) } ?: return
    // The query text and selected files are empty; the comments reach the existing conversation
    // only as a payload.
    ChatInteractionService.getInstance(project)
      .submitQueryWithPayloadsInToolWindow(
        query = "",
        selectedFiles = emptyList(),
        payloads =
          listOf(
            UserQueryStep.UserQueryPayload.MarkdownArtifactComments(
              path = planFile.path,
              name = planFile.name,
              comments =
                comments.second.comments.map { comment ->
                  MarkdownArtifactComment(
                    comment = comment.comment,
                    selectedText = comment.markdownText,
                    selectionStartIndex = comment.markdownTextRange.start.toInt(),
                    selectionEndIndex = comment.markdownTextRange.endInclusive.toInt(),
                  )
                },
            )
          ),
        target =
          ConversationTarget.Existing(trajectoryId),
      )
  }

  /** Returns the plan file for the given conversation, or null if none found. */
  suspend fun getPlanFile(
    trajectoryId: String
  ): VirtualFile? {
    // A cached file is returned without a new lookup; only a successful lookup is cached, so a
    // miss is retried on the next call.
    return planFileFlows[trajectoryId]?.value ?: findPlanFile(trajectoryId)?.also {
      getOrCreatePlanFileFlow(trajectoryId).value = it
    }
  }

  companion object {
    /** Returns the singleton instance for the given [project]. */
    fun getInstance(project: Project): PlanningModeV2Manager =
      project.getService(PlanningModeV2Manager::class.java)
  }
}
