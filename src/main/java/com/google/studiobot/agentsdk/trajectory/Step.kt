package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.models.ModelUsageStats

/** One entry of a [Trajectory]: a prompt, a model turn, a tool call, a log line... */
interface Step {
  val id: String
  val type: StepType
  val status: StepStatus
    get() = StepStatus.DONE

  /** Creation time in epoch milliseconds (0 when unknown). */
  val timestamp: Long
    get() = 0L

  /** Whether the step is part of what the model is sent. */
  val isSentToModel: Boolean
    get() = true

  fun isFinalState(): Boolean = status.isFinalState()
}

/** A step that is saved with its conversation. */
interface PersistableStep : Step {
  val isShownInTimeline: Boolean
    get() = true
}

enum class StepType {
  SYSTEM,
  FUNCTIONS,
  USER_QUERY,
  MODEL_RESPONSE,
  TOOL_CALL,
  CONTEXT,
  COMPRESSION,
  USER_LOG,
}

enum class StepStatus {
  RUNNING,
  DONE,
  INVALID,
  WAITING_FOR_USER,
  WAIT_FOR_COMPUTATION,

  /** Stopped before it finished. */
  INTERRUPTED,

  /** Created, its arguments still being prepared. */
  PREPARING;

  fun isFinalState(): Boolean = this == DONE || this == INVALID || this == INTERRUPTED

  /** [isFinalState] read as a property (its getter renamed so it does not clash with the function). */
  @get:JvmName("finalState")
  val isFinalState: Boolean
    get() = isFinalState()
}

enum class Severity {
  INFO,
  WARNING,
  ERROR,
}

/** The usage last reported by a model response among [steps], or null if none reported any. */
fun getUsage(steps: List<Step>): ModelUsageStats? =
  steps.asReversed().firstNotNullOfOrNull { (it as? ModelResponseStep)?.usage }
