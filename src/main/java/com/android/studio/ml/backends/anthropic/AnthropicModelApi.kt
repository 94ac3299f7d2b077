/*
 * Turns the agent's ModelRequest into Anthropic Messages API parameters and streams the reply back
 * as ModelResponse values. createParams maps the system prompt, chat history and tool schemas into
 * a MessageCreateParams. streamGenerateContent sends those parameters through the async client and
 * adapts the callback stream into a Flow with events. It then folds each raw event into running
 * text, thinking, signature and tool-call state. Deltas go out as ModelResponseChunk values as
 * they arrive, usage and finish reason come with the message delta, and one ModelChatMessage
 * holding the whole turn is emitted last.
 */
package com.android.studio.ml.backends.anthropic

import com.android.studio.ml.backends.anthropic.AnthropicModelApiProvider.Companion.configureThinking
import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.anthropic.client.AnthropicClientAsync
import com.anthropic.core.JsonValue
import com.anthropic.core.http.AsyncStreamResponse
import com.anthropic.models.messages.Base64ImageSource
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.ImageBlockParam
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.MessageParam
import com.anthropic.models.messages.RawMessageStreamEvent
import com.anthropic.models.messages.TextBlockParam
import com.anthropic.models.messages.ThinkingBlockParam
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolResultBlockParam
import com.anthropic.models.messages.ToolUseBlockParam
import com.google.studiobot.datamodel.models.ChatMessage
import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.FunctionParameterType
import com.google.studiobot.datamodel.models.InputSchema
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelChatMessage
import com.google.studiobot.datamodel.models.ModelConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelResponseChunk
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall
import com.google.studiobot.datamodel.models.ToolResultChatMessage
import com.google.studiobot.datamodel.models.UserChatMessage
import java.util.Base64
import java.util.Optional
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * An Anthropic model for the agent: its answer streams as text, thought and tool-call deltas, and
 * ends with the whole turn.
 */
class AnthropicModelApi(
  override val config: ModelConfig,
  private val id: String,
  private val clientProvider: () -> AnthropicClientAsync,
) : ModelApi {
  /**
   * Every accumulator below is local to one collection of the returned flow, so each collection
   * sends its own request and starts from empty state. The final ModelChatMessage is emitted only
   * when the event stream ends without error, because an error from events is rethrown out of
   * collect.
   */
  override fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse> = flow {
    val text = StringBuilder()
    val thought = StringBuilder()
    var signature: String? = null
    val calls = mutableListOf<ToolCall>()
    // Open tool-use blocks, keyed by content block index, each holding the call id, the tool name
    // and the input JSON fragments received so far; an entry lives from its block start to its
    // block stop.
    val toolUses = mutableMapOf<Long, Triple<String, String, StringBuilder>>()
    // Input tokens come only with the message start event, so they are kept here to be added to
    // the output count that the message delta reports later.
    var inputTokens = 0L
    var finish = FinishReason.UNSPECIFIED
    // clientProvider is called once per collection, and the request is built from the same
    // ModelRequest each time.
    events(clientProvider().messages().createStreaming(createParams(request))).collect { event ->
      event.messageStart().orElse(null)?.let { inputTokens = it.message().usage().inputTokens() }
      // Only tool-use starts need state; text and thinking deltas are appended directly without a
      // matching start.
      event.contentBlockStart().orElse(null)?.let { start ->
        start.contentBlock().toolUse().orElse(null)?.let { toolUses[start.index()] = Triple(it.id(), it.name(), StringBuilder()) }
      }
      event.contentBlockDelta().orElse(null)?.let { delta ->
        delta.delta().text().orElse(null)?.let { text.append(it.text()); emit(ModelResponseChunk(deltaText = it.text())) }
        delta.delta().thinking().orElse(null)?.let { thought.append(it.thinking()); emit(ModelResponseChunk(deltaThinking = it.thinking())) }
        delta.delta().signature().orElse(null)?.let { signature = it.signature(); emit(ModelResponseChunk(deltaSignature = it.signature())) }
        // Input JSON fragments for an index that was not opened as a tool use find no entry and
        // are dropped by the safe call.
        delta.delta().inputJson().orElse(null)?.let { toolUses[delta.index()]?.third?.append(it.partialJson()) }
      }
      // A stopping block that was a tool use becomes a ToolCall from its joined fragments; blank
      // input, as from a call that streamed no JSON, becomes "{}".
      event.contentBlockStop().orElse(null)?.let { stop ->
        toolUses.remove(stop.index())?.let { (callId, name, input) ->
          val call = ToolCall(callId, name, input.toString().ifBlank { "{}" })
          // Calls are kept in the order their blocks stop, which is the order the final message
          // lists them.
          calls += call
          emit(ModelResponseChunk(deltaToolCalls = listOf(call)))
        }
      }
      event.messageDelta().orElse(null)?.let { delta ->
        val output = delta.usage().outputTokens()
        // The stop reason maps as follows: max_tokens to MAX_TOKENS, refusal to SAFETY, no reason
        // to UNSPECIFIED, and any other value to STOP.
        finish = when (delta.delta().stopReason().orElse(null)?.toString()) {
          "max_tokens" -> FinishReason.MAX_TOKENS
          "refusal" -> FinishReason.SAFETY
          null -> FinishReason.UNSPECIFIED
          else -> FinishReason.STOP
        }
        // The total is input plus output; for example, 1200 input tokens and 300 output tokens
        // give 1500.
        emit(ModelResponseChunk(usage = ModelUsageStats(inputTokens, output, totalTokens = inputTokens + output), modelName = id, finishReason = finish))
      }
    }
    // The thought is null when no thinking streamed, and the signature is the last one seen, or
    // null.
    emit(ModelChatMessage(text.toString(), calls, thought.toString().ifEmpty { null }, signature))
  }

  /**
   * Builds one request: max tokens from the config's output limit, the system prompt only when it
   * is not blank, the history in order, then the tools, then the thinking settings for this model
   * id.
   */
  fun createParams(request: ModelRequest): MessageCreateParams {
    val builder = MessageCreateParams.builder().model(id).maxTokens(config.outputTokenLimit)
    if (request.systemPrompt.isNotBlank()) builder.system(request.systemPrompt)
    request.messages.forEach { message -> builder.addMessage(toParam(message)) }
    request.tools.forEach { tool ->
      val schema = schema(tool.inputSchema)
      // Each tool's schema object is converted to plain values and set as additional properties of
      // the input schema, so keys such as type, properties and required become top-level schema
      // fields.
      builder.addTool(
        Tool.builder()
          .name(tool.name)
          .description(tool.description)
          .inputSchema(Tool.InputSchema.builder().additionalProperties(schema.mapValues { JsonValue.from(OpenAiChatImpl.toPlain(it.value)) }).build())
          .build()
      )
    }
    // This runs after the messages and tools are added, on the same builder.
    builder.configureThinking(id, request.generationConfig.thinkingConfig)
    return builder.build()
  }

  /**
   * User turns get a text block when their text is not blank, plus one base64 image block per
   * image; if both are missing, a single-space text block keeps the turn non-empty. Assistant
   * turns replay thinking, then text, then tool calls parsed back from their argument strings.
   * Tool results go back as a user turn with one result block per response, and a blank response
   * is sent as a space.
   */
  private fun toParam(message: ChatMessage): MessageParam =
    when (message) {
      is UserChatMessage ->
        MessageParam.builder().role(MessageParam.Role.USER).contentOfBlockParams(
          listOfNotNull(message.text.takeIf { it.isNotBlank() }?.let(::text)) +
            message.images.map { image ->
              ContentBlockParam.ofImage(
                ImageBlockParam.builder()
                  .source(Base64ImageSource.builder().mediaType(Base64ImageSource.MediaType.of(image.mimeType)).data(Base64.getEncoder().encodeToString(image.data)).build())
                  .build()
              )
            }.ifEmpty { if (message.text.isBlank()) listOf(text(" ")) else emptyList() }
        ).build()
      is ModelChatMessage ->
        MessageParam.builder().role(MessageParam.Role.ASSISTANT).contentOfBlockParams(
          listOfNotNull(
            message.thought?.takeIf { message.thoughtSignature != null }?.let {
              // A thinking block is sent only when both the thought and its signature are present;
              // takeIf has already checked the signature.
              ContentBlockParam.ofThinking(ThinkingBlockParam.builder().thinking(it).signature(message.thoughtSignature!!).build())
            },
            message.text.takeIf { it.isNotBlank() }?.let(::text),
          ) + message.toolCalls.map { call ->
            ContentBlockParam.ofToolUse(
              ToolUseBlockParam.builder()
                .id(call.id)
                .name(call.name)
                .input(ToolUseBlockParam.Input.builder().additionalProperties(OpenAiChatImpl.parseArguments(call.args).mapValues { JsonValue.from(it.value) }).build())
                .build()
            )
          }.let { blocks -> blocks }
        ).build()
      is ToolResultChatMessage ->
        MessageParam.builder().role(MessageParam.Role.USER).contentOfBlockParams(
          message.toolResponses.map { ContentBlockParam.ofToolResult(ToolResultBlockParam.builder().toolUseId(it.toolCallId).content(it.response.ifBlank { " " }).build()) }
        ).build()
    }

  /**
   * Wraps a string as a text content block, for both user and assistant text.
   */
  private fun text(text: String) = ContentBlockParam.ofText(TextBlockParam.builder().text(text).build())

  /**
   * A Json schema is used as written and must parse to a JSON object, or the cast throws;
   * Parameters are built into an object schema.
   */
  private fun schema(inputSchema: InputSchema): JsonObject =
    when (inputSchema) {
      is InputSchema.Json -> Json.parseToJsonElement(inputSchema.jsonInputSchema) as JsonObject
      is InputSchema.Parameters ->
        buildJsonObject {
          put("type", "object")
          // If two parameters share a name, associate keeps the last one.
          put("properties", JsonObject(inputSchema.parameters.associate { it.name to typeSchema(it.type, it.description) }))
          // Only parameters flagged required are listed here.
          put("required", JsonArray(inputSchema.parameters.filter { it.required }.map { JsonPrimitive(it.name) }))
        }
    }

  /**
   * Maps a parameter type to JSON Schema recursively: lists nest their item type, objects nest
   * each field, and enums copy the base schema and add the values. For example, an Enum over
   * String with values a and b gives {type: string, enum: [a, b]}. Nested calls pass no
   * description.
   */
  private fun typeSchema(type: FunctionParameterType, description: String? = null): JsonObject = buildJsonObject {
    when (type) {
      FunctionParameterType.String -> put("type", "string")
      FunctionParameterType.Number -> put("type", "number")
      FunctionParameterType.Integer -> put("type", "integer")
      FunctionParameterType.Boolean -> put("type", "boolean")
      is FunctionParameterType.List -> { put("type", "array"); put("items", typeSchema(type.item)) }
      is FunctionParameterType.Object -> {
        put("type", "object")
        put("properties", JsonObject(type.fields.mapValues { typeSchema(it.value) }))
        put("required", JsonArray(type.required.map { JsonPrimitive(it) }))
      }
      is FunctionParameterType.Enum -> { typeSchema(type.base).forEach { (k, v) -> put(k, v) }; put("enum", JsonArray(type.values.map { JsonPrimitive(it) })) }
    }
    // A null or empty description is left out instead of being sent as an empty string.
    if (!description.isNullOrEmpty()) put("description", description)
  }

  /**
   * Bridges the SDK's callback stream into a Flow: each event is offered to the channel,
   * completion closes the channel, and the collector ending closes the response.
   */
  private fun <T> events(response: AsyncStreamResponse<T>): Flow<T> = callbackFlow {
    response.subscribe(
      object : AsyncStreamResponse.Handler<T> {
        override fun onNext(value: T) {
          // With the unlimited buffer applied below, trySend never fails for lack of room, so a
          // slow collector does not lose events.
          trySend(value)
        }

        override fun onComplete(error: Optional<Throwable>) {
          // A present error makes the collector rethrow it; an empty Optional ends the flow
          // normally.
          close(error.orElse(null))
        }
      }
    )
    // Suspends until the channel closes or the collector is cancelled, then closes the SDK
    // response.
    awaitClose { response.close() }
  }.buffer(Channel.UNLIMITED)
}
