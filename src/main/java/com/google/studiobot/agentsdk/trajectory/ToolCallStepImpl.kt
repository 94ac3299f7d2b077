package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/** A finished tool call as the trajectory keeps and saves it. */
@Serializable
@SerialName("ToolCallStep")
data class ToolCallStepImpl(
  override val id: String,
  override val toolName: String,
  override val args: Map<String, String?>,
  override val status: StepStatus,
  override val response: Response,
  override val originalCallInfo: OriginalCallInfo? = null,
  override val blockedDurationMs: Long = 0L,
  override val timestamp: Long = System.currentTimeMillis(),
  /** The payload in its saved form, as made by [ToolCallPayloadSnapshotter]. */
  val payloadSnapshot: JsonElement? = null,
) : ToolCallStep, PersistableStep {
  @Transient override var payload: ToolCallPayload<*>? = null
    internal set
}
