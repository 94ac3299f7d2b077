/*
 * Bridges an agent conversation to a separate localharness process over a local WebSocket,
 * exchanging protobuf-JSON events and mirroring what the harness reports into the
 * MutableTrajectory. initialize fills a shared HarnessConfig builder, and executeQuery adds the
 * model config, opens or reuses the single connection, sends the formatted query and collects
 * harness events until the turn ends. The connection lifecycle is a lock-free state machine held
 * in an AtomicReference (Disconnected, Connecting, Connected), so concurrent callers share one
 * connection attempt. Tool calls and tool confirmations requested by the harness run on the host,
 * and their results go back as input events. The config is only read when the connection is first
 * established, so initialize and the first executeQuery must run before it.
 */
package com.android.studio.ml.geminicoder.conversations

import antigravity.localharness.AppendedSystemInstructions
import antigravity.localharness.GeminiAPIEndpoint
import antigravity.localharness.HarnessConfig
import antigravity.localharness.InitializeConversationEvent
import antigravity.localharness.InputEvent
import antigravity.localharness.ModelConfig
import antigravity.localharness.ModelType
import antigravity.localharness.OutputEvent
import antigravity.localharness.StepUpdate
import antigravity.localharness.SystemInstructions
import antigravity.localharness.Tool
import antigravity.localharness.ToolCall
import antigravity.localharness.ToolConfirmation
import antigravity.localharness.ToolResponse
import antigravity.localharness.TrajectoryStateUpdate
import antigravity.localharness.UserInput

import com.android.studio.ml.geminicoder.localharness.JetskiProcessManager
import com.google.gson.Gson
import com.google.protobuf.ByteString
import com.google.protobuf.util.JsonFormat
import com.google.studiobot.agentsdk.conversations.ConversationDelegate
import com.google.studiobot.agentsdk.conversations.ConversationState
import com.google.studiobot.agentsdk.conversations.DelegateState
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.harness.TrajectoryConverter
import com.google.studiobot.agentsdk.harness.TrajectoryConverterOptions
import com.google.studiobot.agentsdk.impl.tools.AskUserRequest
import com.google.studiobot.agentsdk.prompt.PromptSectionType
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ImmutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStepImpl
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.StepType
import com.google.studiobot.agentsdk.trajectory.TextBaseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStepImpl
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpMethod
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.collections.immutable.ImmutableMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A conversation delegate that connects to the AntiGravity localharness over a WebSocket.
 *
 * Input and output events are exchanged as Protobuf-JSON text frames, written with
 * [JsonFormat.Printer.omittingInsignificantWhitespace] and read with
 * [JsonFormat.Parser.ignoringUnknownFields].
 */
class JetskiConversationDelegate(
  private val trajectory: MutableTrajectory,
  private val project: Project,
  private val conversationChannel: ConversationDelegate.ConversationChannel,
  initialState: ConversationState? = null,
  initialDelegateMetadata: JsonElement? = null,
  private val scope: CoroutineScope,
) : ConversationDelegate, Disposable {
  private val logger = Logger.getInstance(JetskiConversationDelegate::class.java)
  private val gson = Gson()

  private val client = JetskiProcessManager.getInstance().client

  /**
   * Steering messages are seeded from a restored ConversationState. delegateMetadata later carries
   * the cascadeId that the harness returns, which lets a later initialize resume that conversation
   * by id.
   */
  override val state =
    MutableStateFlow(
      DelegateState(
        steeringMessages = initialState?.steerMessages ?: emptyList(),
        isProcessing = false,
        delegateMetadata = initialDelegateMetadata,
      ),
    )

  /**
   * Shared by every coroutine that sends or receives. Transitions go through compareAndSet against
   * a specific instance, so cleanup for an old connection only resets the state while that same
   * connection is still current.
   */
  private val connectionState = AtomicReference<JetskiConnectionState>(JetskiConnectionState.Disconnected)

  /**
   * Filled by initialize and by the first executeQuery, then built once in establishConnection.
   * Changes made after the connection is established are not sent to the harness.
   */
  private val harnessConfigBuilder = HarnessConfig.newBuilder()

  /** Protobuf-JSON printer and parser for the WebSocket messages. */
  private val protoJsonPrinter = JsonFormat.printer().omittingInsignificantWhitespace()
  private val protoJsonParser = JsonFormat.parser().ignoringUnknownFields()

  /**
   * Per-query bookkeeping. initialQueryStep is held back until the harness echoes a user step, so
   * the query enters the trajectory where the harness places it.
   */
  private class TurnState(var initialQueryStep: UserQueryStep?) {
    var idleReceived: Boolean = false
    var terminalStepReceived: Boolean = false

    // Called when steering messages are still pending, so the collector waits for a fresh idle
    // plus terminal-step pair before it stops.
    fun reset() {
      idleReceived = false
      terminalStepReceived = false
    }

    // A turn ends only when both flags are set. For example, an idle state with a step still
    // ACTIVE is not complete.
    fun isComplete(): Boolean = idleReceived && terminalStepReceived
  }

  /**
   * If the metadata already holds a cascadeId, only that id goes into the config, and system
   * instructions, tools and the app data dir are left unset. Otherwise all three are built from
   * the prompt sections and tool functions. Metadata of {"cascadeId":"abc"} takes the first
   * branch.
   */
  override suspend fun initialize(
    sections: ImmutableMap<PromptSectionType, String>,
    toolFunctions: List<ToolFunction>,
  ) {
    val metadata = state.value.delegateMetadata

    // Yields null when there is no metadata or it has no cascadeId key.
    val cascadeId = metadata?.jsonObject?.get("cascadeId")?.jsonPrimitive?.content

    if (cascadeId != null) {
      harnessConfigBuilder.setCascadeId(cascadeId)
    } else {
      val appended = buildAppendedSystemInstructions(sections)
      harnessConfigBuilder.setSystemInstructions(SystemInstructions.newBuilder().setAppended(appended).build())

      val protoTools = toolFunctions.map { it.toProtoTool() }
      harnessConfigBuilder.addAllTools(protoTools)

      // The harness gets a per-trajectory artifact directory, keyed by trajectory.id.
      harnessConfigBuilder.setAppDataDir(
        ArtifactDirectory.getArtifactDirectoryPath(project, trajectory.id),
      )
    }

    state.update { it.copy(isProcessing = true) }
  }

  /**
   * Sends one user query and blocks while the harness works on it. It returns when the turn
   * completes with no steering messages pending, or when the incoming event flow closes.
   */
  override suspend fun executeQuery(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ) {
    // Only the first query registers a model. Later calls keep whatever model was added then, even
    // if the context names a different one.
    if (harnessConfigBuilder.modelsCount == 0) {
      val modelConfig = context.modelConfig
      val modelName = modelConfig.id ?: ""
      val studioApiKey = System.getenv("GEMINI_API_KEY") ?: ""

      harnessConfigBuilder.addModels(
        ModelConfig.newBuilder()
          .setName(modelName)
          .addAllTypes(listOf(ModelType.MODEL_TYPE_TEXT, ModelType.MODEL_TYPE_IMAGE))
          .setGeminiApiEndpoint(
            GeminiAPIEndpoint.newBuilder()
              .setApiKey(studioApiKey)
              .build(),
          )
          .build(),
      )
    }

    // Opened before the query is sent. sendInputEvent calls getOrCreateConnection again and gets
    // this same connection back.
    val connection = getOrCreateConnection()

    // Context is gathered from the last user query onward, or from the whole trajectory if there
    // is none. Example: for steps [Q1, M, Q2, C], lastUserQueryIndex is 2, the slice is [Q2, C],
    // and contextContent holds only C's text. CONTEXT steps are assumed to be TextBaseStep.
    val lastUserQueryIndex = trajectory.steps.indexOfLast { it is UserQueryStep }
    val newStepsSinceLastQuery =
      if (lastUserQueryIndex == -1) {
        trajectory.steps
      } else {
        trajectory.steps.subList(lastUserQueryIndex, trajectory.steps.size)
      }
    val contextContent =
      newStepsSinceLastQuery
        .filter { it.type == StepType.CONTEXT }
        .map { (it as TextBaseStep).text }

    // The step is not added yet. It is appended when the harness sends its first SOURCE_USER step
    // update for this turn.
    val initialQueryStep =
      UserQueryStepImpl(
        id = trajectory.newStepId(),
        text = text,
        blobs = blobs,
        payloads = payloads,
      )

    val options = TrajectoryConverterOptions.create(project = project, trajectory = trajectory)
    val finalQueryText =
      TrajectoryConverter.getFormattedUserInputWithContext(
        queryStep = initialQueryStep,
        contextContent = contextContent,
        options = options,
      )

    // The query goes out before collection starts. Replies wait in the buffered incoming channel,
    // so early events are still seen by the collector below.
    val inputEvent = buildUserInputEvent(finalQueryText, blobs)
    sendInputEvent(inputEvent)

    try {
      // Keyed by the harness step index, so repeated updates for one model step replace a single
      // trajectory step instead of adding new ones.
      val modelResponseSteps = mutableMapOf<Int, ModelResponseStepImpl>()
      val turnState = TurnState(initialQueryStep)

      // takeWhile ends collection when it returns false. The completion check reads
      // steeringMessages under the conversation state mutex, the same lock
      // getAndClearSteeringMessages uses. If messages are pending, the flags are reset and
      // collection continues. When the connection closes, the channel closes and the flow ends
      // normally.
      connection.inputChannel.takeWhile { event ->
        val turnComplete = processIncomingEvent(event, modelResponseSteps, context, toolCallProcessor, turnState)
        when {
          turnComplete -> {
            conversationChannel.holdConversationStateMutex {
              // Keep collecting while steering messages are still pending for this turn.
              val hasMoreMessages = state.value.steeringMessages.isNotEmpty()
              if (hasMoreMessages) {
                turnState.reset()
              }
              hasMoreMessages
            }
          }
          else -> true
        }
      }.collect {}

      logger.info("JetskiConversationDelegate: Query session completed cleanly.")
    } catch (e: Exception) {
      // Cancellation is rethrown without being logged as an error.
      if (e is CancellationException) {
        throw e
      }
      logger.error(
        "JetskiConversationDelegate: Query session ended with error",
        e,
      )
      throw e
    }
  }

  /**
   * Records a steering message in state. If a connection exists or is being opened, the message is
   * formatted without context and sent at once on the delegate scope. If disconnected, it is only
   * staged. Steering steps join the trajectory when the harness echoes a user step and no initial
   * query is staged.
   */
  override fun queueMessageLocked(
    text: String,
    blobs: List<Blob>,
    payloads: List<UserQueryStep.UserQueryPayload>,
  ) {
    val newStep =
      UserQueryStepImpl(
        id = trajectory.newStepId(),
        text = text,
        blobs = blobs,
        payloads = payloads,
      )
    state.update { it.copy(steeringMessages = it.steeringMessages + newStep) }

    val current = connectionState.get()
    if (current !is JetskiConnectionState.Disconnected) {
      val options = TrajectoryConverterOptions.create(project = project, trajectory = trajectory)
      val finalQueryText =
        TrajectoryConverter.getFormattedUserInputWithContext(
          queryStep = newStep,
          contextContent = emptyList(),
          options = options,
        )
      val inputEvent = buildUserInputEvent(finalQueryText, blobs)
      scope.launch {
        sendInputEvent(inputEvent)
      }
    }
  }

  /**
   * Only clears the local list. Events already sent to the harness are not recalled.
   */
  override fun clearQueuedMessages() {
    state.update { it.copy(steeringMessages = emptyList()) }
  }

  override suspend fun executeQueuedMessages(
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ) {
  }

  /**
   * Asks the harness to halt, but only when a connection exists or is in progress, so cancelling
   * never opens a new connection. Send failures are logged and swallowed, while cancellation is
   * rethrown.
   */
  override suspend fun onCancelled() {
    try {
      val current = connectionState.get()
      if (current is JetskiConnectionState.Disconnected) return

      val haltEvent = InputEvent.newBuilder().setHaltRequest(true).build()
      sendInputEvent(haltEvent)
    } catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.warn("JetskiConversationDelegate: Failed to send halt request on cancel", e)
    }
  }

  /**
   * Spins until it can return a connection. If Connected, the connection is returned; if
   * Connecting, it awaits the pending deferred. If Disconnected, it tries to install a new
   * Connecting state: the winner of the compareAndSet starts the connection, and a loser loops and
   * awaits the winner's deferred.
   */
  private suspend fun getOrCreateConnection(): JetskiSessionConnection {
    while (true) {
      val currentState = connectionState.get()
      if (currentState is JetskiConnectionState.Connected) {
        return currentState.connection
      }

      if (currentState is JetskiConnectionState.Connecting) {
        return currentState.deferred.await()
      }

      if (currentState is JetskiConnectionState.Disconnected) {
        val newConnDeferred =
          JetskiConnectionState.Connecting(
            CompletableDeferred<JetskiSessionConnection>(),
          )
        if (connectionState.compareAndSet(currentState, newConnDeferred)) {
          try {
            // A missing handshake throws inside the try, so the state goes back to Disconnected
            // and the next call can try again.
            val handshake =
              JetskiProcessManager.getInstance().handshakeResult
                ?: throw IllegalStateException("Jetski localharness handshake failed")

            // Launched on the delegate scope, so the session outlives the caller that opened it.
            val connectionJob = scope.launch { establishConnection(handshake, newConnDeferred) }

            // Makes sure every waiter on the deferred is resumed. A failure or cancellation of the
            // job propagates, and a job that ends without having completed the deferred yields a
            // CancellationException. If the deferred was already completed, these calls change
            // nothing.
            connectionJob.invokeOnCompletion { throwable ->
              if (throwable != null) {
                newConnDeferred.deferred.completeExceptionally(throwable)
              } else if (!newConnDeferred.deferred.isCompleted) {
                newConnDeferred.deferred.completeExceptionally(
                  CancellationException("Connection job finished without completing connection."),
                )
              }
            }

            return newConnDeferred.deferred.await()
          } catch (e: Exception) {
            // Only resets the state if it still holds this attempt. A newer state is left
            // untouched.
            connectionState.compareAndSet(newConnDeferred, JetskiConnectionState.Disconnected)
            newConnDeferred.deferred.completeExceptionally(e)
            throw e
          }
        }
      }
    }
  }

  /**
   * Makes up to five connection attempts. Both channels are created once, so every attempt shares
   * them. On success it sends the init frame, publishes Connected, then pumps frames in both
   * directions until the session ends. It returns normally after the session closes, or after the
   * fifth failure once the deferred has been failed.
   */
  private suspend fun establishConnection(
    handshake: JetskiProcessManager.HandshakeResult,
    pendingConnection: JetskiConnectionState.Connecting,
  ) {
    val init =
      InitializeConversationEvent.newBuilder()
        .setConfig(harnessConfigBuilder.build())
        .build()

    val initJson = protoJsonPrinter.print(init)
    val outgoingChannel = Channel<InputEvent>(Channel.BUFFERED)
    val incomingChannel = Channel<OutputEvent>(Channel.BUFFERED)

    // attempt runs from 1 to 5; the check on attempt == 5 below exits before the loop condition is
    // reached again.
    var attempt = 1
    var lastError: Exception? = null

    while (attempt < 6) {
      try {
        client.webSocket(
          method = HttpMethod.Get,
          host = "127.0.0.1",
          port = handshake.port,
          path = "/",
          request = { header("x-goog-api-key", handshake.apiKey) },
        ) {
          logger.info("Jetski WebSocket connected on attempt $attempt")
          val connection = JetskiSessionConnection(outgoingChannel, incomingChannel.receiveAsFlow(), this)
          val connected = JetskiConnectionState.Connected(connection)

          // The init frame is written before the sender coroutine starts, so the harness sees
          // InitializeConversationEvent ahead of every queued input event.
          send(Frame.Text(initJson))
          // The deferred completes only after the init frame is sent, so callers waiting in
          // getOrCreateConnection can only queue events after initialization.
          connectionState.compareAndSet(pendingConnection, connected)
          pendingConnection.deferred.complete(connection)

          // Forward queued input events to the harness.
          val sender =
            launch {
              for (event in outgoingChannel) {
                send(Frame.Text(protoJsonPrinter.print(event)))
              }
            }

          try {
            // Only text frames are parsed into OutputEvents; other frame types are skipped. send
            // suspends while the buffered incoming channel is full.
            for (frame in incoming) {
              if (frame is Frame.Text) {
                val builder = OutputEvent.newBuilder()
                protoJsonParser.merge(frame.readText(), builder)
                incomingChannel.send(builder.build())
              }
            }
          } finally {
            // Stopping the sender, closing the incoming channel (which ends the executeQuery
            // collector) and resetting the state happen whether the session ended normally or with
            // an error.
            sender.cancel()
            incomingChannel.close()
            connectionState.compareAndSet(connected, JetskiConnectionState.Disconnected)
          }
        }
        return
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        lastError = e
      }

      if (attempt == 5) {
        logger.warn("WebSocket connection error after 5 attempts", lastError)
        connectionState.compareAndSet(pendingConnection, JetskiConnectionState.Disconnected)
        pendingConnection.deferred.completeExceptionally(lastError!!)
        return
      }

      // Exponential backoff: 100ms, 200ms, 400ms, ...
      val delayMs = (100.0 * 2.0.pow(attempt - 1)).toLong()
      logger.info("Jetski WebSocket connection attempt $attempt failed, retrying in ${delayMs}ms...", lastError)
      delay(delayMs.milliseconds)

      attempt++
    }
  }

  /**
   * Applies one harness event to the trajectory and the turn state, then returns whether the turn
   * is complete. Every case except the malformed tool call falls through to the final isComplete
   * check.
   */
  private suspend fun processIncomingEvent(
    message: OutputEvent,
    modelResponseSteps: MutableMap<Int, ModelResponseStepImpl>,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
    turnState: TurnState,
  ): Boolean {
    when (message.eventCase) {
      OutputEvent.EventCase.INITIALIZE_CONVERSATION_RESPONSE -> {
        val cascadeId = message.initializeConversationResponse.cascadeId
        // Replaces the whole metadata object with the new cascadeId, which is what a later
        // initialize looks for.
        state.update { s -> s.copy(delegateMetadata = JsonObject(mapOf("cascadeId" to JsonPrimitive(cascadeId)))) }
      }
      OutputEvent.EventCase.STEP_UPDATE -> {
        val update = message.stepUpdate

        val isTerminal = update.state == StepUpdate.State.STATE_DONE || update.state == StepUpdate.State.STATE_ERROR
        // Each step update overwrites the flag. So DONE followed by ACTIVE for another step leaves
        // it false again, and only the latest step's state counts.
        turnState.terminalStepReceived = isTerminal

        val stepIndex = update.stepIndex
        when (update.source) {
          // The first user echo of a turn adds the staged query. Every later user echo drains all
          // pending steering messages at once, and adds an empty list if none are pending.
          StepUpdate.Source.SOURCE_USER -> {
            val stagedStep = turnState.initialQueryStep
            if (stagedStep != null) {
              trajectory.addStep(stagedStep)
              turnState.initialQueryStep = null
            } else {
              val steeringSteps = getAndClearSteeringMessages()
              trajectory.addSteps(steeringSteps)
            }
          }
          StepUpdate.Source.SOURCE_MODEL -> {
            val existingStep = modelResponseSteps[stepIndex]
            val newStep = handleModelStep(update, existingStep)
            modelResponseSteps[stepIndex] = newStep
            // Checked on every model update; it only acts on updates that are waiting for the user
            // with a confirmation request.
            handleToolConfirmation(update, context)
          }
          else -> {}
        }
      }
      OutputEvent.EventCase.TRAJECTORY_STATE_UPDATE -> {
        val stateUpdate = message.trajectoryStateUpdate
        // Overwritten on each state update, so leaving idle clears the flag.
        turnState.idleReceived = stateUpdate.state == TrajectoryStateUpdate.State.STATE_IDLE
      }
      OutputEvent.EventCase.TOOL_CALL -> {
        val protoToolCall = message.toolCall
        val toolName = protoToolCall.name
        val rawArgs: Map<String, Any?> =
          try {
            // Gson decodes a JSON object into a Map, with every number as a Double.
            gson.fromJson(protoToolCall.argumentsJson, Map::class.java) as Map<String, Any?>
          } catch (e: Exception) {
            // A malformed call still gets a silent INVALID step plus a MALFORMATTED_TOOL_CALL
            // reply, so the harness is not left waiting for a response.
            val errorStep =
              ImmutableToolCallStep(
                id = trajectory.newStepId(),
                name = toolName,
                args = emptyMap(),
                response =
                  Response.error(
                    message = "Failed to parse tool call arguments as JSON: ${e.message}",
                    status = ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
                  ),
                status = StepStatus.INVALID,
                silent = true,
                silentResult = true,
              )
            trajectory.addStep(errorStep)

            val errorResp = buildProtoToolResponse(protoToolCall.id, errorStep)
            scope.launch { sendInputEvent(InputEvent.newBuilder().setToolResponse(errorResp).build()) }
            return turnState.isComplete()
          }

        val step =
          MutableToolCallStepImpl(
            toolName = toolName,
            rawArgs = rawArgs,
            id = trajectory.newStepId(),
            onStatusChanged = { _, _, _ -> trajectory.notifyStepChanged() },
          )
        trajectory.addStep(step)

        // Runs on the context scope so the event loop keeps reading while the tool executes. The
        // response is sent when the tool finishes.
        context.scope.launch { handleHostSideToolCall(protoToolCall, step, context, toolCallProcessor) }
      }
      else -> {}
    }

    return turnState.isComplete()
  }

  /**
   * Connecting holds the deferred that every concurrent caller awaits. Disconnected is a
   * singleton, so compareAndSet against it works by identity.
   */
  private sealed interface JetskiConnectionState {
    object Disconnected : JetskiConnectionState

    class Connecting(val deferred: CompletableDeferred<JetskiSessionConnection>) :
      JetskiConnectionState

    class Connected(val connection: JetskiSessionConnection) : JetskiConnectionState
  }

  /**
   * outputChannel carries InputEvents to the harness, and inputChannel delivers OutputEvents from
   * it. receiveAsFlow hands each event to only one collector. session is kept so dispose can close
   * it.
   */
  private data class JetskiSessionConnection(
    val outputChannel: Channel<InputEvent>,
    val inputChannel: Flow<OutputEvent>,
    val session: WebSocketSession,
  )

  /**
   * Executes a harness-requested tool through the ToolCallProcessor, then reports the step's
   * response. Any non-cancellation failure becomes a JSON reply with the exception message and
   * status "ERROR", so the harness always gets an answer.
   */
  private suspend fun handleHostSideToolCall(
    protoToolCall: ToolCall,
    step: MutableToolCallStepImpl,
    context: InvocationContext,
    toolCallProcessor: ToolCallProcessor,
  ) {
    val toolName = protoToolCall.name
    val responseProto: ToolResponse =
      try {
        toolCallProcessor.handleToolCall(trajectory, step, context)
        buildProtoToolResponse(protoToolCall.id, step)
      } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
      } catch (e: Exception) {
        logger.error("Failed to execute host side tool call $toolName", e)
        val map =
          mapOf(
            "message" to (e.message ?: "Unknown error during tool execution"),
            "status" to "ERROR",
          )
        ToolResponse.newBuilder().setId(protoToolCall.id).setResponseJson(gson.toJson(map)).build()
      }

    val event = InputEvent.newBuilder().setToolResponse(responseProto).build()
    sendInputEvent(event)
  }

  /**
   * Serializes the step's response as {"message": ..., "status": ...}. A null message becomes "".
   * The malformed-call step above yields {"message":"Failed to parse tool call arguments as JSON:
   * ...","status":"MALFORMATTED_TOOL_CALL"}.
   */
  private fun buildProtoToolResponse(
    toolCallId: String,
    step: ToolCallStep,
  ): ToolResponse {
    val response = step.response
    val message = response.message ?: ""
    val map =
      mapOf(
        "message" to message,
        "status" to response.executionStatus.name,
      )
    return ToolResponse.newBuilder()
      .setId(toolCallId)
      .setResponseJson(gson.toJson(map))
      .build()
  }

  /**
   * Goes through getOrCreateConnection, so sending may open a connection. send suspends while the
   * buffered outgoing channel is full. Failures are logged with the event case and rethrown to the
   * caller.
   */
  private suspend fun sendInputEvent(event: InputEvent) {
    try {
      val connection = getOrCreateConnection()
      connection.outputChannel.send(event)
    } catch (e: kotlinx.coroutines.CancellationException) {
      throw e
    } catch (e: Exception) {
      logger.error(
        "JetskiConversationDelegate: Failed to send InputEvent: ${event.eventCase}",
        e,
      )
      throw e
    }
  }

  /**
   * Under the conversation state mutex, swaps the list for an empty one and returns the previous
   * contents. A message queued at the same moment either lands in the returned list or stays for
   * the next drain.
   */
  private suspend fun getAndClearSteeringMessages(): List<UserQueryStep> {
    return conversationChannel.holdConversationStateMutex {
      var messages = emptyList<UserQueryStep>()
      state.update { currentState ->
        messages = currentState.steeringMessages
        currentState.copy(steeringMessages = emptyList())
      }
      messages
    }
  }

  /**
   * The query text is always the first part, followed by one media part per blob in the given
   * order, each blob's bytes copied into a ByteString.
   */
  private fun buildUserInputEvent(
    query: String,
    blobs: List<Blob>,
  ): InputEvent {
    val userInputBuilder = UserInput.newBuilder()
    userInputBuilder.addParts(UserInput.Part.newBuilder().setText(query).build())

    for (blob in blobs) {
      val media =
        UserInput.Media.newBuilder()
          .setMimeType(blob.mimeType)
          .setData(ByteString.copyFrom(blob.data))
          .build()
      userInputBuilder.addParts(UserInput.Part.newBuilder().setMedia(media).build())
    }

    return InputEvent.newBuilder().setComplexUserInput(userInputBuilder.build()).build()
  }

  /**
   * The PERSONA section becomes the custom identity even if it is blank. Every other non-blank
   * section becomes an appended section titled with its tagName, in the map's iteration order.
   */
  private fun buildAppendedSystemInstructions(
    sections: Map<PromptSectionType, String>,
  ): AppendedSystemInstructions {
    val builder = AppendedSystemInstructions.newBuilder()

    sections[PromptSectionType.PERSONA]?.let {
      builder.setCustomIdentity(it)
    }

    sections.forEach { (type, content) ->
      if (type != PromptSectionType.PERSONA && content.isNotBlank()) {
        builder.addAppendedSections(
          AppendedSystemInstructions.Section.newBuilder()
            .setTitle(type.tagName)
            .setContent(content)
            .build(),
        )
      }
    }
    return builder.build()
  }

  /**
   * A JSON schema passes through unchanged. A parameter list is turned into an object schema.
   * Example: a required String a and an optional Integer b give
   * {"type":"object","properties":{"a":{"type":"string","description":...},"b":{"type":"integer","description":...}},"required":["a"]}.
   * "required" is left out when no parameter is required.
   */
  private fun ToolFunction.toProtoTool(): Tool {
    val builder = Tool.newBuilder().setName(name).setDescription(description)
    when (val schema = this.inputSchema) {
      is InputSchema.Json -> {
        builder.setParametersJsonSchema(schema.jsonInputSchema)
      }
      is InputSchema.Parameters -> {
        val required = schema.parameters.filter { it.required }.map { it.name }
        val properties =
          schema.parameters.associate { param ->
            val paramSchema = parameterToSchema(param.type).toMutableMap()
            paramSchema["description"] = param.description
            param.name to paramSchema
          }

        val schemaMap = mutableMapOf<String, Any>("type" to "object", "properties" to properties)
        if (required.isNotEmpty()) {
          schemaMap["required"] = required
        }
        builder.setParametersJsonSchema(gson.toJson(schemaMap))
      }
    }
    return builder.build()
  }

  /**
   * Recursive, so lists of objects and nested objects map through the same rules. Nested fields
   * get no description, and "required" appears only when non-empty.
   */
  private fun parameterToSchema(type: FunctionParameterType): Map<String, Any> {
    return when (type) {
      is FunctionParameterType.String -> mapOf("type" to "string")
      is FunctionParameterType.Integer -> mapOf("type" to "integer")
      is FunctionParameterType.Number -> mapOf("type" to "number")
      is FunctionParameterType.Boolean -> mapOf("type" to "boolean")
      is FunctionParameterType.List ->
        mapOf(
          "type" to "array",
          "items" to parameterToSchema(type.item),
        )
      is FunctionParameterType.Object -> {
        val schemaMap = mutableMapOf<String, Any>(
          "type" to "object",
          "properties" to type.fields.mapValues { parameterToSchema(it.value) },
        )
        if (type.required.isNotEmpty()) {
          schemaMap["required"] = type.required
        }
        schemaMap
      }
      is FunctionParameterType.Enum -> mapOf("type" to "string", "enum" to type.values)
    }
  }

  /**
   * Any state not listed, such as an unspecified one, maps to RUNNING.
   */
  private fun mapStatus(state: StepUpdate.State): StepStatus {
    return when (state) {
      StepUpdate.State.STATE_ACTIVE -> StepStatus.RUNNING
      StepUpdate.State.STATE_DONE -> StepStatus.DONE
      StepUpdate.State.STATE_WAITING_FOR_USER -> StepStatus.WAITING_FOR_USER
      StepUpdate.State.STATE_ERROR -> StepStatus.INVALID
      else -> StepStatus.RUNNING
    }
  }

  /**
   * The first update for a harness step index creates and appends a step, and later updates
   * replace the previous instance. The caller stores the returned step back into
   * modelResponseSteps so the next replaceStep finds the instance that is in the trajectory.
   */
  private fun handleModelStep(
    event: StepUpdate,
    existingStep: ModelResponseStepImpl?,
  ): ModelResponseStepImpl {
    val step =
      existingStep
        ?: ModelResponseStepImpl(
          id = trajectory.newStepId(),
          status = mapStatus(event.state),
        )
    val updatedStep = applyUpdateToModelStep(step, event)
    if (existingStep == null) {
      trajectory.addStep(updatedStep)
    } else {
      trajectory.replaceStep(existingStep, updatedStep)
    }
    return updatedStep
  }

  /** Asks the user whether the harness may run the tool it names, and sends the answer back. */
  private fun handleToolConfirmation(event: StepUpdate, context: InvocationContext) {
    // Acts only when the update carries a request and the harness reports it is waiting for the
    // user.
    if (event.hasToolConfirmationRequest() &&
      event.state == StepUpdate.State.STATE_WAITING_FOR_USER
    ) {
      val request = event.toolConfirmationRequest!!
      // The request is shown as a tool-call step. If Gson yields null for the argument JSON, an
      // empty map is used.
      val step =
        MutableToolCallStepImpl(
          toolName = request.toolName,
          rawArgs = gson.fromJson(request.argumentsJson, Map::class.java) as Map<String, Any?>? ?: emptyMap(),
          id = trajectory.newStepId(),
          onStatusChanged = { _, _, _ -> trajectory.notifyStepChanged() },
        )
      trajectory.addStep(step)
      // Asked on the context scope so the event loop is not blocked. The call is accepted only
      // when the answer is exactly ["Allow"]; any other answer, including an empty one, rejects
      // it. The reply names the harness trajectory and step index from the update.
      context.scope.launch {
        val answer = context.requestUserInput(step, AskUserRequest("Allow ${request.toolName} to run?", AskUserRequest.QuestionType.SINGLE_CHOICE, listOf("Allow", "Deny")))
        step.response = Response.success("The user answered: ${answer.joinToString(", ")}")
        step.status = StepStatus.DONE
        val confirmation =
          InputEvent.newBuilder()
            .setToolConfirmation(
              ToolConfirmation.newBuilder()
                .setTrajectoryId(event.trajectoryId)
                .setStepIndex(event.stepIndex)
                .setAccepted(answer == listOf("Allow"))
                .build(),
            )
            .build()
        sendInputEvent(confirmation)
      }
    }
  }

  /**
   * Only TARGET_USER updates change text and thought, and each non-empty field replaces the old
   * value instead of appending to it. Status always follows the event. Example: text "Hel" then
   * "Hello" leaves "Hello", and a later update with empty text keeps "Hello".
   */
  private fun applyUpdateToModelStep(
    step: ModelResponseStepImpl,
    event: StepUpdate,
  ): ModelResponseStepImpl {
    var newText = step.text
    var newThought = step.thought

    if (event.target == StepUpdate.Target.TARGET_USER) {
      if (event.text.isNotEmpty()) {
        newText = event.text
      }
      if (event.thinking.isNotEmpty()) {
        newThought = event.thinking
      }
    }

    val status = mapStatus(event.state)
    return step.copy(thought = newThought, text = newText, status = status)
  }

  /**
   * getAndSet switches to Disconnected first, so later callers start a fresh connection. Only a
   * Connected state is torn down. Closing outputChannel ends the sender loop, and the session is
   * closed on the scope because dispose cannot suspend.
   */
  override fun dispose() {
    val currentState = connectionState.getAndSet(JetskiConnectionState.Disconnected)
    if (currentState is JetskiConnectionState.Connected) {
      try {
        currentState.connection.outputChannel.close()
        val session = currentState.connection.session
        scope.launch {
          try {
            session.close()
          } catch (e: Exception) {
            logger.warn("Failed to close WebSocket session during disposal", e)
          }
        }
      } catch (e: Exception) {
        logger.warn("Failed to close output channel during disposal", e)
      }
    }
  }
}
