package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** A call of a tool: its name and arguments, what it shows and what it answered. */
interface ToolCallStep : Step {
  val toolName: String
  val args: Map<String, String?>
  val payload: ToolCallPayload<*>?
  val response: Response
  val originalCallInfo: OriginalCallInfo?
  val blockedDurationMs: Long

  override val type: StepType
    get() = StepType.TOOL_CALL
}

/** A tool call while it runs: the harness and the tool update it in place. */
interface MutableToolCallStep : ToolCallStep {
  override var status: StepStatus
  override var response: Response
  override var blockedDurationMs: Long

  /** The arguments as the model sent them (values are JSON elements or plain values). */
  val rawArgs: Map<String, Any?>?

  fun updatePayload(payload: ToolCallPayload<*>)
}

/** The name and arguments the model asked for, when a tool redirected the call. */
@Serializable
data class OriginalCallInfo(val toolName: String, val args: Map<String, String?>)

/** Shows an argument value as text: JSON strings without quotes, null as null. */
internal fun argToString(value: Any?): String? =
  when (value) {
    null, JsonNull -> null
    is JsonPrimitive -> value.content
    is JsonElement -> value.toString()
    else -> value.toString()
  }
