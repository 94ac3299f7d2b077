package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.tools.UserRequest
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import kotlinx.serialization.Serializable

/** What a conversation shows: its steps, its status, pending questions and queued messages. */
data class ConversationState(
  val status: ConversationStatus,
  val trajectory: Trajectory = TrajectoryImpl(""),
  val userRequests: Map<UserRequestKey, UserRequest<*>> = emptyMap(),
  val steerMessages: List<UserQueryStep> = emptyList(),
  val metadata: ConversationMetadata = ConversationMetadata("", null, status),
  val plannerState: PlannerState = PlannerState.Idle,
)

/** Where a conversation's planning mode stands: no plan, or a plan written and waiting for review. */
sealed interface PlannerState {
  data object Idle : PlannerState

  data object Completed : PlannerState
}

enum class ConversationStatus {
  READY,
  RUNNING,
  WAITING_FOR_USER,
  CLOSED;

  val isRunning: Boolean
    get() = this == RUNNING || this == WAITING_FOR_USER
}

/** The status a conversation keeps; waiting for the user comes from its pending requests. */
enum class InternalConversationStatus {
  READY,
  RUNNING,
  CLOSED,
}

data class ConversationTimestamps(
  val creationTime: Long = 0L,
  val lastUserQueryTime: Long = 0L,
  val lastModificationTime: Long = 0L,
)

data class ConversationMetadata(
  val id: String,
  val title: String?,
  val status: ConversationStatus,
  val hasCustomTitle: Boolean = false,
  val timestamps: ConversationTimestamps = ConversationTimestamps(),
  /** The model the conversation runs with, once configured (or as saved). */
  val modelId: ModelId? = null,
)

/** A pending user request of step [stepId] of trajectory [trajectoryId]. */
data class UserRequestKey(val trajectoryId: String, val stepId: String)

/** The model a conversation was configured with, as saved. */
@Serializable
data class PersistedModelId(val providerClass: String, val providerName: String? = null, val id: String? = null)
