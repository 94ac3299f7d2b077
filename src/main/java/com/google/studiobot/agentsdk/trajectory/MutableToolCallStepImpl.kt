/*
 * Holds a tool call's changing state while it runs. The callbacks passed in at construction see
 * every change. status, response and payload are @Volatile, so writes from one thread are seen by
 * readers on another. copy makes a new step with the same id, timestamp and callbacks, and
 * toFinishedStep turns the step into a ToolCallStepImpl.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response
import java.util.UUID

/**
 * The running form of a tool call. Status changes are reported to [statusChange] and
 * [onStatusChanged]; any change (status, response, payload) to [onStepChanged].
 */
class MutableToolCallStepImpl(
  override val toolName: String,
  override val rawArgs: Map<String, Any?>,
  override val id: String = UUID.randomUUID().toString(),
  val modifiableOnlyInEditMode: Boolean = false,
  private val onStepChanged: (MutableToolCallStep) -> Unit = {},
  private val statusChange: (StepStatus) -> Unit = {},
  private val onStatusChanged: (MutableToolCallStep, StepStatus, StepStatus) -> Unit = { _, _, _ -> },
  override val originalCallInfo: OriginalCallInfo? = null,
  payload: ToolCallPayload<*>? = null,
  override val timestamp: Long = System.currentTimeMillis(),
) : MutableToolCallStep {

  // Wires eventDispatcher as onStatusChanged; the other callbacks do nothing and the payload
  // starts null.
  constructor(
    toolName: String,
    params: Map<String, Any?>,
    stepId: String,
    eventDispatcher: (MutableToolCallStep, StepStatus, StepStatus) -> Unit,
  ) : this(toolName, params, id = stepId, onStatusChanged = eventDispatcher)

  // Worked out once from rawArgs; copy with new args makes a fresh step and so works these out
  // again.
  override val args: Map<String, String?> = rawArgs.mapValues { argToString(it.value) }

  @Volatile
  override var payload: ToolCallPayload<*>? = payload
    // Outside code must use updatePayload, so any payload change reaches onStepChanged.
    private set

  @Volatile
  override var status: StepStatus = StepStatus.RUNNING
    set(value) {
      // For RUNNING to DONE, this calls statusChange(DONE) and onStatusChanged(this, RUNNING,
      // DONE). Setting DONE a second time skips both calls.
      val old = field
      field = value
      if (old != value) {
        statusChange(value)
        onStatusChanged(this, old, value)
      }
      // This runs on every assignment, even when the status does not change.
      onStepChanged(this)
    }

  @Volatile
  override var response: Response = Response.UNDEFINED
    set(value) {
      // No equality check here, so every assignment reaches onStepChanged.
      field = value
      onStepChanged(this)
    }

  // Changes here call no callback.
  @Volatile override var blockedDurationMs: Long = 0L

  override fun updatePayload(payload: ToolCallPayload<*>) {
    this.payload = payload
    onStepChanged(this)
  }

  /** A step with the same id and listeners for another tool name and arguments. */
  fun copy(
    toolName: String = this.toolName,
    payload: ToolCallPayload<*>? = this.payload,
    args: Map<String, Any?> = this.rawArgs,
    originalCallInfo: OriginalCallInfo? = this.originalCallInfo,
  ): MutableToolCallStepImpl =
    MutableToolCallStepImpl(
        toolName,
        args,
        id,
        modifiableOnlyInEditMode,
        onStepChanged,
        statusChange,
        onStatusChanged,
        originalCallInfo,
        payload,
        timestamp,
      )
      .also {
        // Replaying the state runs the setters on the new step, which starts as RUNNING. So the
        // shared callbacks fire: a DONE source step reports RUNNING to DONE again, and
        // onStepChanged runs twice.
        it.status = status
        it.response = response
        it.blockedDurationMs = blockedDurationMs
      }

  /** The finished, unchanging form of this step. */
  fun toFinishedStep(payloadSnapshot: kotlinx.serialization.json.JsonElement? = null): ToolCallStepImpl =
    ToolCallStepImpl(id, toolName, args, status, response, originalCallInfo, blockedDurationMs, timestamp, payloadSnapshot)
      .also { it.payload = payload }

  override fun toString(): String = "MutableToolCallStepImpl($toolName($args), $status, $response)"
}
