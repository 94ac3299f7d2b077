/*
 * Defines the closed set of events a conversation reports to its listeners. Each event names the
 * trajectory it comes from and whether a slash command caused it. The events cover the user turn,
 * added and changed steps, model requests, tool calls, tool and skill loading, slash commands and
 * saving. Because the interface is sealed, a when over its kinds can be exhaustive.
 * ConversationListener.dispatch sends only some kinds to dedicated methods; the rest reach onEvent
 * alone.
 */
package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import kotlin.time.Clock
import kotlin.time.Instant

/** What happens in a conversation, as its listeners are told. */
sealed interface ConversationEvent {
  /**
   * Every event names the trajectory it belongs to, and a sub-agent has its own.
   */
  val trajectoryId: String
  /**
   * Lets listeners tell a slash command's events from a normal query's; it is false unless set.
   */
  val fromSlashCommand: Boolean

  /** The conversation the event's trajectory runs in (a sub-agent's trajectory is its own conversation). */
  val conversationId: String
    get() = trajectoryId

  /**
   * The parent is null at the top level; for a sub-agent it names the caller's conversation.
   */
  data class UserQueryStarted(
    override val trajectoryId: String,
    val parentConversationId: String? = null,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent {
    /** The trajectory that started this one (a sub-agent's caller), null at the top level. */
    val parentTrajectoryId: String?
      get() = parentConversationId
  }

  /**
   * A null error means the turn ended without a failure.
   */
  data class UserQueryFinished(
    override val trajectoryId: String,
    val error: Throwable? = null,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Carries the step that was just added to the trajectory.
   */
  data class StepAdded(
    override val trajectoryId: String,
    val step: Step,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Carries no detail about the change, so listeners must read the trajectory again.
   */
  data class TrajectoryModified(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Carries no steps; listeners read the now-empty trajectory themselves.
   */
  data class TrajectoryCleared(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Marks the end of a trajectory updater's work and carries nothing else.
   */
  data class TrajectoryUpdaterFinished(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Timestamps default to the system clock when the event is built, not to the conversation's
   * clock, so pass one explicitly to use another clock.
   */
  data class ModelRequestStarted(
    override val trajectoryId: String,
    val request: ModelRequest,
    val timestamp: Instant = Clock.System.now(),
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Carries the raw model response before it becomes a step.
   */
  data class ModelResponseReceived(
    override val trajectoryId: String,
    val response: ModelResponse,
    val timestamp: Instant = Clock.System.now(),
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Carries the exception that ended the request.
   */
  data class ModelRequestFailed(
    override val trajectoryId: String,
    val exception: Throwable,
    val timestamp: Instant = Clock.System.now(),
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Overrides conversationId, which otherwise equals trajectoryId, so the two can differ for this
   * event.
   */
  data class ModelInteractionFinished(
    override val trajectoryId: String,
    override val conversationId: String,
    val modelResponseStep: ModelResponseStep,
    val timestamp: Instant = Clock.System.now(),
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * startTime has no default and must be given by the caller.
   */
  data class ToolCallStarted(
    override val trajectoryId: String,
    val step: ToolCallStep,
    val startTime: Instant,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Holds both statuses so listeners can react to the transition itself.
   */
  data class ToolCallStatusChanged(
    override val trajectoryId: String,
    val step: ToolCallStep,
    val oldStatus: StepStatus,
    val newStatus: StepStatus,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Carries the tool call step after its remapping.
   */
  data class ToolCallRemapped(
    override val trajectoryId: String,
    val step: ToolCallStep,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  /**
   * Blocked time is part of the total. For example, totalDurationMs 5000 with blockedDurationMs
   * 3000 leaves 2000 ms of unblocked time.
   */
  data class ToolCallFinished(
    override val trajectoryId: String,
    val step: ToolCallStep,
    val totalDurationMs: Long,
    val blockedDurationMs: Long = 0L,
    val timestamp: Instant,
    val executionData: Map<String, Any>? = null,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent {
    /** The whole time of the call, blocked time included. */
    val durationMs: Long
      get() = totalDurationMs
  }

  /**
   * This and the loading events below carry only the trajectory id and the slash-command flag.
   */
  data class ToolLoadingStarted(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  data class ToolLoadingFinished(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  data class SkillLoadingStarted(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  data class SkillLoadingFinished(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Carries no command; SlashCommandInvoked names the command.
   */
  data class SlashCommandStarted(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Carries the command object, so listeners can tell which command ran.
   */
  data class SlashCommandInvoked(
    override val trajectoryId: String,
    val command: AbstractSlashCommand,
    override val fromSlashCommand: Boolean = false,
  ) : ConversationEvent

  data class SlashCommandFinished(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent

  /**
   * Carries no saved data, only the trajectory that was saved.
   */
  data class ConversationSaved(override val trajectoryId: String, override val fromSlashCommand: Boolean = false) :
    ConversationEvent
}
