/*
 * Sends a prompt to an Anthropic model through the SDK's async messages client and turns the
 * answer into chat content. createParams maps the prompt's messages, images, tools and thinking
 * settings onto one MessageCreateParams. With streaming on, events turns the SDK's callback stream
 * into a flow, and assemble emits content as events arrive, holding each tool call until its block
 * ends. Otherwise the whole message is awaited and its blocks are emitted in order.
 */
package com.android.studio.ml.backends.anthropic

import com.android.studio.ml.backends.anthropic.AnthropicChatModelProvider.Companion.configureThinking
import com.android.studio.ml.backends.openai.OpenAiChatImpl
import com.android.studio.ml.backends.openai.parametersSchema
import com.android.studio.ml.prompting.allInstructions
import com.android.studio.ml.prompting.fileContext
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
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
import com.anthropic.models.messages.Tool
import com.anthropic.models.messages.ToolResultBlockParam
import com.anthropic.models.messages.ToolUseBlockParam
import java.util.Base64
import java.util.Optional
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.JsonObject

/** The image types Anthropic models read. */
internal val supportedImageMimeTypes = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP)

/**
 * An Anthropic model, asked through the messages API. The answer streams as text, thoughts (when
 * the generation config asks for them) and tool calls, each tool call once its input is complete.
 */
class AnthropicModel(
  private val config: ModelConfig,
  private val id: String,
  private val clientProvider: () -> AnthropicClientAsync,
) : Model {
  override fun config(): ModelConfig = config

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // Params are built when generateContent is called, not when the flow is collected, so an
    // unsupported image type throws here, to the caller.
    val params = createParams(prompt, config)
    val messages = clientProvider().messages()
    return if (config.streaming) assemble(events(messages.createStreaming(params)))
    else
      flow {
        val message = messages.create(params).await()
        val usage = MutableTokenUsageMetadata().apply {
          val u = message.usage()
          // The total is input plus output: 1200 in and 300 out give 1500.
          update(u.inputTokens(), u.outputTokens(), u.inputTokens() + u.outputTokens())
        }
        val metadata = mapOf(usage.toMetadataPair())
        message.content().forEach { block ->
          block.text().orElse(null)?.let { emit(Content.TextContent(it.text(), metadata = metadata)) }
          block.thinking().orElse(null)?.let { emit(Content.Thought(it.thinking(), it.signature(), metadata = metadata)) }
          // Tool input is read back as a map, and an absent input as an empty one. rawArguments
          // holds it serialized again with Gson, and toolCallId keeps the server's id.
          block.toolUse().orElse(null)?.let { toolUse ->
            @Suppress("UNCHECKED_CAST")
            val args = (toolUse._input().convert(Map::class.java) as Map<String, Any?>?).orEmpty()
            val raw = OpenAiChatImpl.GSON.toJson(args)
            emit(
              Content.FunctionCall(
                toolUse.name(),
                args,
                metadata = mapOf("toolCallId" to toolUse.id(), "rawArguments" to raw, usage.toMetadataPair()),
              )
            )
          }
        }
      }
  }

  fun createParams(prompt: Prompt, generationConfig: GenerationConfig): MessageCreateParams {
    // maxTokens falls back from the request's limit to the model's output limit, then to 8192.
    val builder =
      MessageCreateParams.builder()
        .model(id)
        .maxTokens((generationConfig.maxOutputTokens ?: config.outputTokenLimit ?: 8192).toLong())
    // Instructions go in the system field, and only when they are not blank.
    allInstructions(prompt.messages).takeIf { it.isNotBlank() }?.let { builder.system(it) }
    // Tool calls in the history get made-up ids from the function name and a running count, so two
    // calls to read become read_0 and read_1. Each function response is linked to the id of the
    // latest call before it, or to its own name when no call came first.
    var lastCallId: String? = null
    var callCount = 0
    // A function response becomes one user message: a tool result holding the text of its chunks
    // joined by newlines, followed by image blocks for its blob chunks. Every path puts a single
    // space in place of empty text, so no message is empty.
    for (message in prompt.messages) {
      when (message) {
        is Prompt.UserMessage, is Prompt.MemoryMessage -> builder.addUserBlocks(blocks(message.chunks))
        is Prompt.ContextMessage -> builder.addUserMessage((message.queryString() + "\n" + fileContext(message.files)).trim().ifEmpty { " " })
        is Prompt.ModelMessage -> builder.addAssistantMessage(message.queryString().ifBlank { " " })
        is Prompt.FunctionCallMessage -> {
          lastCallId = "${message.name}_${callCount++}"
          builder.addAssistantBlocks(
            listOf(
              ContentBlockParam.ofToolUse(
                ToolUseBlockParam.builder()
                  .id(lastCallId)
                  .name(message.name)
                  .input(
                    ToolUseBlockParam.Input.builder()
                      .additionalProperties(message.args.mapValues { JsonValue.from(it.value) })
                      .build()
                  )
                  .build()
              )
            )
          )
        }
        is Prompt.FunctionResponseMessage ->
          builder.addUserBlocks(
            listOf(
              ContentBlockParam.ofToolResult(
                ToolResultBlockParam.builder()
                  .toolUseId(lastCallId ?: message.name)
                  .content(message.chunks.mapNotNull { it.queryString() }.joinToString("\n").ifBlank { " " })
                  .build()
              )
            ) + blocks(message.chunks.filterIsInstance<Prompt.BlobChunk>())
          )
        is Prompt.SystemMessage, is Prompt.RuleMessage -> {} // sent as the system text
      }
    }
    // Each function becomes a tool. A function without a schema gets an empty object, and schema
    // values are turned into plain values before they are wrapped in JsonValue.
    prompt.functions.forEach { function ->
      val schema = function.parametersSchema(forceRequireAll = false, addEvenIfEmpty = true) ?: JsonObject(emptyMap())
      builder.addTool(
        Tool.builder()
          .name(function.name)
          .description(function.description)
          .inputSchema(
            Tool.InputSchema.builder()
              .additionalProperties(schema.mapValues { JsonValue.from(OpenAiChatImpl.toPlain(it.value)) })
              .build()
          )
          .build()
      )
    }
    // Thinking settings for this model id are applied last.
    builder.configureThinking(id, generationConfig.thinkingConfig)
    return builder.build()
  }

  // An empty block list becomes one text block holding a space.
  private fun MessageCreateParams.Builder.addUserBlocks(blocks: List<ContentBlockParam>) =
    addUserMessage(MessageParam.Content.ofBlockParams(blocks.ifEmpty { listOf(text(" ")) }))

  private fun MessageCreateParams.Builder.addAssistantBlocks(blocks: List<ContentBlockParam>) =
    addAssistantMessage(MessageParam.Content.ofBlockParams(blocks))

  private fun text(text: String) = ContentBlockParam.ofText(TextBlockParam.builder().text(text).build())

  // Chunks other than blobs become text blocks from their query string; a null or blank string is
  // dropped.
  private fun blocks(chunks: List<Prompt.Chunk>): List<ContentBlockParam> =
    chunks.mapNotNull { chunk ->
      when (chunk) {
        is Prompt.BlobChunk -> {
          // Only JPEG, PNG and WEBP pass; any other blob type throws IllegalArgumentException.
          require(chunk.mimeType in supportedImageMimeTypes) { "BlobChunk type not supported: ${chunk.mimeType}" }
          ContentBlockParam.ofImage(
            ImageBlockParam.builder()
              .source(
                Base64ImageSource.builder()
                  .mediaType(Base64ImageSource.MediaType.of(chunk.mimeType.mimeType))
                  .data(Base64.getEncoder().encodeToString(chunk.data))
                  .build()
              )
              .build()
          )
        }
        else -> chunk.queryString()?.takeIf { it.isNotBlank() }?.let { text(it) }
      }
    }

  // A tool call being streamed: its id and name come from the block start, and its input collects
  // JSON fragments in the order they arrive.
  private class ToolUse(val id: String, val name: String) {
    val input = StringBuilder()
  }

  private fun assemble(events: Flow<RawMessageStreamEvent>): Flow<Content> = flow {
    val usage = MutableTokenUsageMetadata()
    // Text and thought deltas share this metadata map, taken once before any event. Tool calls
    // take a new usage pair when they finish.
    val metadata = usage.toMetadataMap()
    val toolUses = mutableMapOf<Long, ToolUse>()
    // Input tokens arrive only in the message start event, and they are added to each message
    // delta's output count.
    var inputTokens = 0L
    events.collect { event ->
      event.messageStart().orElse(null)?.let { inputTokens = it.message().usage().inputTokens() }
      event.messageDelta().orElse(null)?.let {
        val output = it.usage().outputTokens()
        usage.update(inputTokens, output, inputTokens + output)
      }
      // Tool blocks are tracked by content block index, because their deltas and their stop event
      // name only the index.
      event.contentBlockStart().orElse(null)?.let { start ->
        start.contentBlock().toolUse().orElse(null)?.let { toolUses[start.index()] = ToolUse(it.id(), it.name()) }
      }
      event.contentBlockDelta().orElse(null)?.let { delta ->
        delta.delta().text().orElse(null)?.let { emit(Content.TextContent(it.text(), metadata = metadata)) }
        // Streamed thoughts carry no signature.
        delta.delta().thinking().orElse(null)?.let { emit(Content.Thought(it.thinking(), metadata = metadata)) }
        // Fragments such as {"pa and th":"a"} join into {"path":"a"}. Deltas for an index with no
        // tool block are ignored.
        delta.delta().inputJson().orElse(null)?.let { toolUses[delta.index()]?.input?.append(it.partialJson()) }
      }
      // Stopping a tool block removes it and emits the call with the parsed arguments and the raw
      // JSON. Stops of text or thinking blocks find nothing and emit nothing.
      event.contentBlockStop().orElse(null)?.let { stop ->
        toolUses.remove(stop.index())?.let { toolUse ->
          val raw = toolUse.input.toString()
          emit(
            Content.FunctionCall(
              toolUse.name,
              OpenAiChatImpl.parseArguments(raw),
              metadata = mapOf("toolCallId" to toolUse.id, "rawArguments" to raw, usage.toMetadataPair()),
            )
          )
        }
      }
    }
  }

  private fun <T> events(response: AsyncStreamResponse<T>): Flow<T> = callbackFlow {
    response.subscribe(
      object : AsyncStreamResponse.Handler<T> {
        override fun onNext(value: T) {
          // Because of the unlimited buffer below, trySend never fails for lack of space, so no
          // event is dropped while the collector is slower.
          trySend(value)
        }

        override fun onComplete(error: Optional<Throwable>) {
          // Ends the flow normally, or with the SDK's error.
          close(error.orElse(null))
        }
      }
    )
    // Closes the SDK stream when the flow completes or its collector is cancelled.
    awaitClose { response.close() }
  }.buffer(Channel.UNLIMITED)
}
