package com.android.studio.ml

/** Telemetry of agent conversations: what happened, in which conversation and trajectory. */
sealed class GeminiTelemetryEvent {
  /** Which conversation an event belongs to. */
  data class EventEnvelope(
    val conversationId: String? = null,
    val trajectoryId: String? = null,
    val isAgentMode: Boolean = false,
    val parentTrajectoryId: String? = null,
    val isImplicitQueryChunk: Boolean = false,
    val modelId: String? = null,
    val modelProviderId: String? = null,
  )

  /** Something the user did in the chat UI. */
  data class UiEvent(val eventEnvelope: EventEnvelope, val eventData: UiEventData) : GeminiTelemetryEvent()

  sealed interface UiEventData

  /** A span of an agent's run (a tool call) in the conversation of [agentEvent]. */
  data class AgentEvent(val agentEvent: EventEnvelope, val spanEvent: ToolExecutionSpan) : GeminiTelemetryEvent()

  /** A model request sent ([requestEvent]) or its answer received ([responseEvent]). */
  data class ServerEvent(
    val eventEnvelope: EventEnvelope,
    val requestEvent: RequestEvent? = null,
    val responseEvent: ResponseEvent? = null,
  ) : GeminiTelemetryEvent()

  /** One tool call: when it ran, how long (without / with blocked time), how it ended. */
  data class ToolExecutionSpan(
    val name: String,
    val toolCallId: String,
    val startTimeMs: Long,
    val durationMs: Long,
    val duration: Long,
    val executionStatus: ExecutionStatus,
    val toolResponseStatus: ResponseStatus,
    val metadata: Map<String, String> = emptyMap(),
  ) {
    enum class ExecutionStatus { UNKNOWN_STATUS, SUCCESS, INTERRUPTED, INTERNAL_ERROR }

    enum class ResponseStatus {
      UNKNOWN_RESPONSE_STATUS,
      OK,
      ERROR_OCCURRED,
      MALFORMATTED_TOOL_CALL,
      ERR_INVALID_ARGUMENTS,
      ERR_INVALID_URL,
      TOOL_EXECUTION_INTERRUPTED,
      ERR_USER_REJECTED_PROPOSAL,
      SUB_AGENT_RESULT,
      SUB_AGENT_ENDED_WITHOUT_RESPONSE,
      ERR_FILE_NOT_FOUND,
      ERR_FILE_NOT_IN_PROJECT,
      ERR_FILE_BLOCKED_BY_AI_EXCLUDE,
      ERR_FILE_BLOCKED_BY_GIT_IGNORE,
      ERR_FILE_CRITIC_TIMED_OUT,
      ERR_FILE_INACCESSIBLE,
      ERR_FILE_IS_DIRECTORY,
      ERR_FILE_MODIFIED_BY_SOMEONE_ELSE,
      ERR_INVALID_LINE_RANGE,
      ERR_IO_EXCEPTION,
      ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE,
      BUILD_FAILED,
      BUILD_FINISHED_SUCCESSFULLY,
      BUILD_FINISHED_WITH_ERRORS,
      BUILD_INTERRUPTED,
      BUILD_TASK_NOT_FOUND,
      GRADLE_ERR_ARTIFACT_NOT_FOUND,
      GRADLE_ERR_MISSING_DATA,
      GRADLE_ERR_MODULE_NOT_FOUND,
      GRADLE_ERR_NOT_ANDROID,
      GRADLE_ERR_NO_MODULES,
      GRADLE_ERR_VARIANT_NOT_FOUND,
      GRADLE_ERR_WRONG_ARTIFACT,
    }
  }

  /** The size of a model request. */
  data class RequestEvent(val numMessages: Int, val requestLenChars: Int, val requestLenBytes: Long)

  /** A model answer: token counts, timing (ms), why it ended and how the call went. */
  data class ResponseEvent(
    val inputTokenCount: Int? = null,
    val outputTokenCount: Int? = null,
    val cachedContentTokenCount: Int? = null,
    val responseModel: String? = null,
    val ttfc: Long? = null,
    val latency: Long? = null,
    val finishReason: com.google.studiobot.datamodel.models.FinishReason? = null,
    val modelApiStatus: String? = null,
  )

  /** A file's pending agent changes were resolved in the changes drawer. */
  data class ChangesDrawerEvent(val changeResolved: ChatBotEvent.ChangesDrawerEvent.ChangeResolved) : UiEventData
}
