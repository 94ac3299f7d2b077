/*
 * Forwards AgentSDK conversation events to MetricsReporter as Gemini telemetry events. As a
 * ConversationManagerListener, the reporter attaches one TelemetryConversationListener per
 * conversation id when a conversation is created or loaded and the V2 telemetry flag is on, and
 * detaches it on deletion or dispose. Each listener builds an EventEnvelope from the
 * conversation's model metadata and its child-to-parent trajectory map, then hands the event to
 * the outer class's private logging methods. Model request timing is tracked per trajectory: a
 * tracker is created when a request starts, fed chunks and failures, and removed when the
 * interaction finishes, where it supplies ttfc, latency and API status.
 */
package com.android.studio.ml.bot.reporting

import com.android.studio.ml.GeminiTelemetryEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManagerListener
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

/**
 * Entry point for Agent V2 telemetry. Bridges the AgentSDK ConversationManager with MetricsReporter to log gemini telemetry events.
 */
internal class AgentTelemetryReporter : ConversationManagerListener, Disposable {

  /** Telemetry listeners registered per conversation id. */
  private val listeners = ConcurrentHashMap<String, ConversationListener>()

  /** Logs a tool execution span for a finished tool call. */
  private fun onToolCallFinished(
    event: ConversationEvent.ToolCallFinished,
    envelope: GeminiTelemetryEvent.EventEnvelope,
  ) {
    // Only DONE, INTERRUPTED and INVALID have dedicated span statuses; every other step status is
    // reported as UNKNOWN_STATUS.
    val spanType =
      when (event.step.status) {
        StepStatus.DONE -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.SUCCESS
        StepStatus.INTERRUPTED -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.INTERRUPTED
        StepStatus.INVALID -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.INTERNAL_ERROR
        else -> GeminiTelemetryEvent.ToolExecutionSpan.ExecutionStatus.UNKNOWN_STATUS
      }
    // The event timestamp marks the end of the call, so the start is derived by subtracting the
    // total duration; durationMs excludes blocked time while duration keeps it. Example: timestamp
    // 10000 ms, durationMs 3000, blockedDurationMs 1000 gives startTimeMs 7000, durationMs 2000,
    // duration 3000.
    val span =
      GeminiTelemetryEvent.ToolExecutionSpan(
        name = event.step.toolName,
        toolCallId = event.step.id,
        startTimeMs = event.timestamp.toEpochMilliseconds() - event.durationMs,
        durationMs = event.durationMs - event.blockedDurationMs,
        duration = event.durationMs,
        executionStatus = spanType,
        toolResponseStatus = event.step.response.executionStatus.toResponseStatus(),
        metadata = ToolSpecificMetadataExtractors.extractMetadata(event.step, event.executionData),
      )

    // The span is logged together with the envelope as one AgentEvent, so the trajectory,
    // conversation and model ids travel with every tool span.
    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(GeminiTelemetryEvent.AgentEvent(agentEvent = envelope, spanEvent = span))
  }

  /** Logs a RequestEvent for the start of a model request. */
  private fun onModelRequestStarted(
    event: ConversationEvent.ModelRequestStarted,
    envelope: GeminiTelemetryEvent.EventEnvelope,
  ) {
    // requestLenChars takes only the system prompt length, whereas requestLenBytes covers the
    // whole request through calculateRequestSize.
    val req = event.request
    val requestEvent =
      GeminiTelemetryEvent.RequestEvent(
        numMessages = req.messages.size,
        requestLenChars = req.systemPrompt.length,
        requestLenBytes = calculateRequestSize(req),
      )

    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(GeminiTelemetryEvent.ServerEvent(eventEnvelope = envelope, requestEvent = requestEvent))
  }

  /**
   * Estimates the size of the request as the summed character length of its textual components: system prompt, tool names, descriptions
   * and schemas, message texts, thoughts, tool calls and tool responses.
   */
  private fun calculateRequestSize(request: ModelRequest): Long {
    // ModelRequest lacks a serialize-to-bytes method, so we estimate the payload size
    // using String.length from pieces (systemInstruction, contents, tool descriptions, etc).
    // Since the majority of the strings in the request have English characters, we
    // assume 1 char == 1 byte.
    var size =
      request.systemPrompt.length.toLong() +
        request.tools.sumOf {
          // Each tool adds its name, its description and its schema: the raw JSON schema string
          // length, or for parameter lists the sum of each parameter's name and description.
          // Example: tool "read" (4) with a 20-char description and parameters "path"/"file path"
          // (4+9) and "n"/"count" (1+5) adds 43.
          it.name.length +
            it.description.length +
            when (val schema = it.inputSchema) {
              is InputSchema.Json -> schema.jsonInputSchema.length
              is InputSchema.Parameters -> schema.parameters.sumOf { p -> p.name.length + p.description.length }
            }
        }
    // Every message contributes its text length, then type-specific extras below; user messages
    // add nothing beyond their text.
    request.messages.forEach { msg ->
      size += msg.text.length
      when (msg) {
        is UserChatMessage -> {}
        is ModelChatMessage -> {
          // A missing thought or thought signature contributes 0 rather than failing.
          size += msg.thought?.length ?: 0
          size += msg.thoughtSignature?.length ?: 0
          // Each tool call adds the lengths of its id, name and argument string.
          size += msg.toolCalls.sumOf { it.id.length + it.name.length + it.args.length }
        }
        is ToolResultChatMessage -> {
          // Each tool response adds the lengths of its name, the id of the call it answers and its
          // response text.
          size += msg.toolResponses.sumOf { it.name.length + it.toolCallId.length + it.response.length }
        }
      }
    }
    // The total accumulates in a Long, summing per-tool and per-message Int lengths.
    return size
  }

  /** Logs a ResponseEvent with usage, timing and status of a finished model interaction. */
  private fun onModelInteractionFinished(
    event: ConversationEvent.ModelInteractionFinished,
    envelope: GeminiTelemetryEvent.EventEnvelope,
    activeRequestTracker: ActiveRequestTracker?,
  ) {
    // Usage can be null, in which case all three token counts are logged as null.
    val usage = event.modelResponseStep.usage
    // The response step's own model name is filtered with the provider id taken from the envelope,
    // so it can differ from the envelope's conversation-level model id.
    val filteredModelId = AgentTelemetryUtils.filterModelId(event.modelResponseStep.modelName, envelope.modelProviderId)
    // When no tracker was found for the trajectory, ttfc, latency and modelApiStatus are all
    // logged as null while token counts and finish reason are still reported.
    val responseEvent =
      GeminiTelemetryEvent.ResponseEvent(
        inputTokenCount = usage?.inputTokens?.toInt(),
        outputTokenCount = usage?.outputTokens?.toInt(),
        cachedContentTokenCount = usage?.cacheReadTokens?.toInt(),
        responseModel = filteredModelId,
        ttfc = activeRequestTracker?.ttfcMs,
        latency = activeRequestTracker?.latencyMs,
        finishReason = event.modelResponseStep.finishReason,
        modelApiStatus = activeRequestTracker?.modelApiStatus,
      )

    MetricsReporter.getInstance()
      .logGeminiTelemetryEvent(GeminiTelemetryEvent.ServerEvent(eventEnvelope = envelope, responseEvent = responseEvent))
  }

  /**
   * Because this is an expression-bodied when with no else branch, every ToolExecutionStatus
   * constant must be listed, so adding one requires a mapping here. Most map to the same-named
   * value; UNDEFINED_STATUS becomes UNKNOWN_RESPONSE_STATUS, INVALID_ARGUMENTS and INVALID_URL
   * gain an ERR_ prefix, and the identical-text write status is reported as OK.
   */
  private fun ToolExecutionStatus.toResponseStatus(): GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus =
    when (this) {
      ToolExecutionStatus.OK -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.OK
      ToolExecutionStatus.ERROR_OCCURRED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERROR_OCCURRED
      ToolExecutionStatus.ERR_FILE_NOT_FOUND -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_NOT_FOUND
      ToolExecutionStatus.ERR_FILE_INACCESSIBLE -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_INACCESSIBLE
      ToolExecutionStatus.ERR_FILE_NOT_IN_PROJECT -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_NOT_IN_PROJECT
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE
      ToolExecutionStatus.ERR_IO_EXCEPTION -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_IO_EXCEPTION
      ToolExecutionStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_REPLACE_TEXT_NO_OCCURRENCES_FOUND_TO_REPLACE
      ToolExecutionStatus.ERR_WRITE_FILE_NEW_TEXT_IDENTICAL_TO_CURRENT ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.OK // No error occurred
      ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_USER_REJECTED_PROPOSAL
      ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FINISHED_SUCCESSFULLY
      ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FINISHED_WITH_ERRORS
      ToolExecutionStatus.BUILD_FAILED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_FAILED
      ToolExecutionStatus.BUILD_INTERRUPTED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_INTERRUPTED
      ToolExecutionStatus.GRADLE_ERR_NO_MODULES -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_NO_MODULES
      ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_NOT_ANDROID
      ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_MODULE_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_VARIANT_NOT_FOUND
      ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_WRONG_ARTIFACT
      ToolExecutionStatus.GRADLE_ERR_MISSING_DATA -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.GRADLE_ERR_MISSING_DATA
      ToolExecutionStatus.BUILD_TASK_NOT_FOUND -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.BUILD_TASK_NOT_FOUND
      ToolExecutionStatus.UNDEFINED_STATUS -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.UNKNOWN_RESPONSE_STATUS
      ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE
      ToolExecutionStatus.ERR_FILE_CRITIC_TIMED_OUT -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_CRITIC_TIMED_OUT
      ToolExecutionStatus.ERR_FILE_IS_DIRECTORY -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_IS_DIRECTORY
      ToolExecutionStatus.ERR_INVALID_LINE_RANGE -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_LINE_RANGE
      ToolExecutionStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_FILE_MODIFIED_BY_SOMEONE_ELSE
      ToolExecutionStatus.MALFORMATTED_TOOL_CALL -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.MALFORMATTED_TOOL_CALL
      ToolExecutionStatus.INVALID_ARGUMENTS -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_ARGUMENTS
      ToolExecutionStatus.INVALID_URL -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.ERR_INVALID_URL
      ToolExecutionStatus.SUB_AGENT_RESULT -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.SUB_AGENT_RESULT
      ToolExecutionStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE ->
        GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.SUB_AGENT_ENDED_WITHOUT_RESPONSE

      ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED -> GeminiTelemetryEvent.ToolExecutionSpan.ResponseStatus.TOOL_EXECUTION_INTERRUPTED
    }

  /**
   * Created and loaded conversations both go through registration, which is keyed by conversation
   * id so a repeat call adds no second listener.
   */
  override fun onConversationCreated(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  /**
   * remove returns null for a conversation that was never registered, for example while the flag
   * was off, and then nothing is detached.
   */
  override fun onConversationDeleted(conversation: Conversation) {
    listeners.remove(conversation.id)?.let { conversation.removeListener(it) }
  }

  override fun onConversationLoaded(conversation: Conversation) {
    registerConversationListener(conversation)
  }

  private fun registerConversationListener(conversation: Conversation) {
    // The flag is read only at registration time; a conversation skipped here gets a listener only
    // if it is created or loaded again while the flag is on.
    if (!StudioBotFlags.getInstance().isAgentV2TelemetryEnabled) return
    // The id check keeps one listener per conversation, so its trajectory and request maps are not
    // duplicated and events are not logged twice.
    if (!listeners.containsKey(conversation.id)) {
      val listener = TelemetryConversationListener(conversation)
      listeners[conversation.id] = listener
      conversation.addListener(listener)
    }
  }

  override fun dispose() {
    // The cast holds because registerConversationListener is the only place that inserts into
    // listeners and it always inserts a TelemetryConversationListener.
    listeners.values.forEach { (it as TelemetryConversationListener).detach() }
    listeners.clear()
  }

  /**
   * Declared inner so it can call the outer reporter's private logging methods through
   * this@AgentTelemetryReporter.
   */
  private inner class TelemetryConversationListener(private val conversation: Conversation) : ConversationListener {
    /** Removes this listener from its conversation. */
    fun detach() {
      conversation.removeListener(this)
    }

    /** Parent trajectory ids keyed by child trajectory id, for this specific listener. */
    private val trajectoryToParent = ConcurrentHashMap<String, String>()

    /**
     * One tracker per trajectory id; a second request start on the same trajectory replaces the
     * earlier tracker before it is finished.
     */
    private val activeRequests = ConcurrentHashMap<String, ActiveRequestTracker>()

    override fun onUserQueryStarted(event: ConversationEvent.UserQueryStarted) {
      // Only sub-queries that have a parent are recorded; createEventEnvelope reads this map to
      // fill parentTrajectoryId.
      event.parentTrajectoryId?.let { parentId -> trajectoryToParent[event.trajectoryId] = parentId }
    }

    override fun onUserQueryFinished(event: ConversationEvent.UserQueryFinished) {
      // After a query finishes, later events on that trajectory get a null parentTrajectoryId.
      trajectoryToParent.remove(event.trajectoryId)
    }

    override fun onToolCallFinished(event: ConversationEvent.ToolCallFinished) {
      this@AgentTelemetryReporter.onToolCallFinished(event, createEventEnvelope(event))
    }

    override fun onModelRequestStarted(event: ConversationEvent.ModelRequestStarted) {
      // The tracker is stored before the request is logged, so chunk and failure events that
      // follow can find it.
      activeRequests[event.trajectoryId] = ActiveRequestTracker(event.timestamp.toEpochMilliseconds())
      this@AgentTelemetryReporter.onModelRequestStarted(event, createEventEnvelope(event))
    }

    override fun onModelResponseReceived(event: ConversationEvent.ModelResponseReceived) {
      // Chunks for a trajectory with no started request are ignored.
      val activeRequestData = activeRequests[event.trajectoryId] ?: return
      activeRequestData.recordChunkReceived(event.timestamp.toEpochMilliseconds())
    }

    override fun onModelRequestFailed(event: ConversationEvent.ModelRequestFailed) {
      // Failures are recorded on the tracker and only surface when the interaction finishes.
      val activeRequestData = activeRequests[event.trajectoryId] ?: return
      activeRequestData.recordFailure(event.exception)
    }

    override fun onModelInteractionFinished(event: ConversationEvent.ModelInteractionFinished) {
      // remove both fetches and clears the tracker, so it feeds exactly one ResponseEvent; a null
      // result is passed through when no start was seen.
      val activeRequestData = activeRequests.remove(event.trajectoryId)
      this@AgentTelemetryReporter.onModelInteractionFinished(event, createEventEnvelope(event), activeRequestData)
    }

    private fun createEventEnvelope(event: ConversationEvent): GeminiTelemetryEvent.EventEnvelope {
      // A Custom model yields its own id, the Default model the literal "default", and no model
      // null; the result is then filtered with the provider class.
      val rawModelId =
        when (val mId = conversation.metadata.value.modelId) {
          is ModelId.Custom -> mId.id
          is ModelId.Default -> "default"
          null -> null
        }
      val modelProviderId = conversation.metadata.value.modelId?.providerClass
      val modelId = AgentTelemetryUtils.filterModelId(rawModelId, modelProviderId)
      // Every envelope built here is marked as an implicit query chunk, and the parent id is
      // looked up from the map maintained by the query start and finish handlers.
      return GeminiTelemetryEvent.EventEnvelope(
        trajectoryId = event.trajectoryId,
        conversationId = event.conversationId,
        parentTrajectoryId = trajectoryToParent[event.trajectoryId],
        isImplicitQueryChunk = true,
        modelId = modelId,
        modelProviderId = modelProviderId,
      )
    }
  }
}
