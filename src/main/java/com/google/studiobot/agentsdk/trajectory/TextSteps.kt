package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A step whose content is text. */
interface TextBaseStep : Step {
  val text: String
}

/** The system prompt. */
interface SystemStep : TextBaseStep

/** Context the model is given (the time, AGENTS.md files...). */
interface ContextStep : TextBaseStep

/** A line shown to the user only, not sent to the model. */
interface UserLogStep : TextBaseStep {
  val severity: Severity
  val logType: String?
}

/** Stands in for the first steps of its window: [delta] is the number of steps kept after it. */
interface CompressionStep : TextBaseStep {
  val delta: Int
}

@Serializable
@SerialName("SystemStep")
data class SystemStepImpl(
  override val id: String,
  override val text: String,
  override val timestamp: Long = System.currentTimeMillis(),
) : SystemStep, PersistableStep {
  override val type: StepType
    get() = StepType.SYSTEM
}

@Serializable
@SerialName("FunctionStep")
data class FunctionStepImpl(
  override val id: String,
  val toolFunctions: List<ToolFunction>,
  override val timestamp: Long = System.currentTimeMillis(),
) : PersistableStep {
  override val type: StepType
    get() = StepType.FUNCTIONS
}

@Serializable
@SerialName("ContextStep")
data class BasicContextStepImpl(
  override val id: String,
  override val text: String,
  override val timestamp: Long = System.currentTimeMillis(),
) : ContextStep, PersistableStep {
  override val type: StepType
    get() = StepType.CONTEXT

  override val isShownInTimeline: Boolean
    get() = false
}

@Serializable
@SerialName("UserLogStep")
data class UserLogStepImpl(
  val stepId: String,
  override val severity: Severity,
  override val text: String,
  override val logType: String? = null,
  override val timestamp: Long = System.currentTimeMillis(),
) : UserLogStep, PersistableStep {
  override val id: String
    get() = stepId

  override val type: StepType
    get() = StepType.USER_LOG

  override val isSentToModel: Boolean
    get() = false
}

@Serializable
@SerialName("CompressionStep")
data class CompressionStepImpl(
  override val id: String,
  val summary: String,
  override val delta: Int,
  override val timestamp: Long = System.currentTimeMillis(),
) : CompressionStep, PersistableStep {
  override val text: String
    get() = summary

  override val type: StepType
    get() = StepType.COMPRESSION
}
