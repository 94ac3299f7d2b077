/*
 * Keeps one instance per project and reports through ChatInToolWindowResult rather than throwing.
 * A submission needs at least one model and a loaded conversation store, then picks or creates the
 * conversation, shows the tool window and posts a request on the event bus. It returns once the
 * request is posted, not when the model answers.
 */
package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.controller.TrajectoryRequestEvent
import com.google.studiobot.controller.TrajectoryRequestEventBus
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first

/**
 * Sends queries from elsewhere in the IDE (editor actions, planning comments, journeys) to the
 * trajectory tool window: it picks the conversation, shows the window and hands the query to the
 * window's controller through the [TrajectoryRequestEventBus].
 */
@Service(Service.Level.PROJECT)
class ChatInteractionService(private val project: Project) {
  private val conversationManager: ConversationManager
    get() = ConversationManager.getInstance(project)

  /**
   * Sends the text with no files or payloads, to the current conversation unless target names
   * another.
   */
  suspend fun submitQueryInToolWindow(
    text: String,
    attachments: List<InMemoryBlob> = emptyList(),
    target: ConversationTarget = ConversationTarget.Current,
  ): ChatInToolWindowResult = submitQueryWithPayloadsInToolWindow(text, emptyList(), emptyList(), target, attachments)

  suspend fun submitQueryWithPayloadsInToolWindow(
    query: String,
    selectedFiles: List<String>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    target: ConversationTarget,
    attachments: List<InMemoryBlob> = emptyList(),
  ): ChatInToolWindowResult {
    // Checked first, so with no models no conversation is created and the window is not shown.
    if (ModelApiProvider.getModels().isEmpty()) return ChatInToolWindowResult.RequestNotSubmitted(FailureReason.NO_MODELS_AVAILABLE)
    // Suspends until the conversation state is Loaded, so the lookups and creation below run
    // against loaded conversations.
    conversationManager.conversationsState.filterIsInstance<ConversationsState.Loaded>().first()
    // An unknown Existing id ends the call with CONVERSATION_NOT_FOUND; NewConversation uses its
    // agent configuration, or the no-argument createConversation when that is null.
    val conversationId =
      when (target) {
        is ConversationTarget.Existing ->
          conversationManager.getConversation(target.conversationId)?.id
            ?: return ChatInToolWindowResult.RequestNotSubmitted(FailureReason.CONVERSATION_NOT_FOUND)
        is ConversationTarget.NewConversation ->
          (target.agentConfiguration?.let { conversationManager.createConversation(it) } ?: conversationManager.createConversation()).id
        ConversationTarget.Current -> conversationManager.getOrCreateEmptyConversation().id
      }
    // Files are appended as @-mentions: query "fix this" with a.kt and b.kt gives "fix this @a.kt
    // @b.kt"; with an empty query, trim drops the leading space and leaves "@a.kt @b.kt".
    val text = if (selectedFiles.isEmpty()) query else (listOf(query) + selectedFiles.map { "@$it" }).joinToString(" ").trim()
    showToolWindow()
    TrajectoryRequestEventBus.getInstance(project)
      .post(TrajectoryRequestEvent.SelectConversationAndSubmitQuery(conversationId, text, attachments, payloads))
    // Submitted only means the request was posted; the id is the conversation chosen above.
    return ChatInToolWindowResult.Submitted(conversationId)
  }

  /** Shows conversation [conversationId] in the tool window. */
  fun openConversationInToolWindow(conversationId: String) {
    showToolWindow()
    TrajectoryRequestEventBus.getInstance(project).post(TrajectoryRequestEvent.SelectConversation(conversationId))
  }

  private fun showToolWindow() {
    // Looks the window up by the id "StudioBot"; if none is registered, nothing is shown and
    // callers still post their event.
    ToolWindowManager.getInstance(project).getToolWindow("StudioBot")?.show()
  }

  companion object {
    fun getInstance(project: Project): ChatInteractionService = project.getService(ChatInteractionService::class.java)
  }
}
