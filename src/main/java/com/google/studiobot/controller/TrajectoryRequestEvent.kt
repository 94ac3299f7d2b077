package com.google.studiobot.controller

import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.InMemoryBlob

/** A request from elsewhere in the IDE to the trajectory windows of a project. */
sealed interface TrajectoryRequestEvent {
  data class SelectConversation(val conversationId: String) : TrajectoryRequestEvent

  data class SelectConversationAndSubmitQuery(
    val conversationId: String,
    val query: String,
    val blobs: List<InMemoryBlob> = emptyList(),
    val payloads: List<UserQueryStep.UserQueryPayload> = emptyList(),
  ) : TrajectoryRequestEvent

  /** Puts a reference to lines [startLine]..[endLine] (1-based) of file [path] into the query box. */
  data class AddCodeReference(val path: String, val startLine: Int, val endLine: Int = startLine) : TrajectoryRequestEvent

  data object MoveToNextConversation : TrajectoryRequestEvent

  data object MoveToPreviousConversation : TrajectoryRequestEvent

  data object CreateNewConversation : TrajectoryRequestEvent

  data object CycleConversations : TrajectoryRequestEvent
}
