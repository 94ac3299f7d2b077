/*
 * Translates the IDE's Prompt model into OpenAI chat completion request parameters, and turns
 * OpenAI responses back into Content items. createParams first adds one instruction message built
 * from the whole message list, then maps each prompt message in order to user, assistant or tool
 * messages. While doing so it remembers the id of the latest function call, so the next function
 * response can refer to it. processResponse reads whole completions and emits text, refusals and
 * function calls for each one. assembleResponseChunks reads a streamed response, emitting text as
 * it arrives and rebuilding tool calls from fragments, which it emits once the stream ends; both
 * paths record token usage in a MutableTokenUsageMetadata.
 */
package com.android.studio.ml.backends.openai

import com.android.studio.ml.prompting.allInstructions
import com.android.studio.ml.prompting.chunkToImageUrl
import com.android.studio.ml.prompting.fileContext
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.core.JsonValue
import com.openai.models.chat.completions.ChatCompletion
import com.openai.models.chat.completions.ChatCompletionAssistantMessageParam
import com.openai.models.chat.completions.ChatCompletionChunk
import com.openai.models.chat.completions.ChatCompletionContentPart
import com.openai.models.chat.completions.ChatCompletionContentPartImage
import com.openai.models.chat.completions.ChatCompletionContentPartText
import com.openai.models.chat.completions.ChatCompletionCreateParams
import com.openai.models.chat.completions.ChatCompletionMessageFunctionToolCall
import com.openai.models.chat.completions.ChatCompletionStreamOptions
import com.openai.models.chat.completions.ChatCompletionToolChoiceOption
import com.openai.models.chat.completions.ChatCompletionToolMessageParam
import com.openai.models.chat.completions.ChatCompletionUserMessageParam
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transform

/**
 * A wrapper around the OpenAI API.
 *
 * [includeToolInRequest] is used to filter out tools based on `modelConfig` and `tool`.
 */
internal class OpenAiCompletionApi(
  private val forceRequireAllToolParameters: Boolean,
  private val addToolParametersEvenIfEmpty: Boolean,
  private val includeToolInRequest: (tool: Prompt.Function, modelConfig: ModelConfig) -> Boolean,
) {
  /**
   * toUserMessage accepts only these image types for BlobChunks and throws
   * IllegalArgumentException for any other mime type.
   */
  private val supportedImageMimeTypes = setOf(MimeType.JPEG, MimeType.PNG, MimeType.WEBP)

  /**
   * Creates the request params for the chat completion.
   *
   * [useSystemMessage] is used to indicate whether the system message should be sent as a `system`
   * message or a `developer` message.
   *
   * @param modelId The id of the model to use.
   * @param prompt The prompt to use.
   * @param modelConfig The model config to use.
   * @param useSystemMessage If true, send the system message as a `system` message. If false, check
   *   system properties: If the system property [SEND_AS_SYSTEM_MESSAGE_PROPERTY] is set to `true`,
   *   send the system message as a `system` message, otherwise send it as a `developer` message.
   * @param includeUsage If true, include token usages in the response.
   * @return The request params for the chat completion.
   */
  fun createParams(
    modelId: String,
    prompt: Prompt,
    modelConfig: ModelConfig,
    useSystemMessage: Boolean = false,
    includeUsage: Boolean = false,
  ): ChatCompletionCreateParams {
    // Messages are appended to this builder in the order they are added, so the loop below keeps
    // the prompt's message order.
    val params = ChatCompletionCreateParams.builder().model(modelId)

    val messages = prompt.messages

    // Tool calls and response don't have ids, but in Java we need to assign some ids.
    var lastToolCallId: String? = null

    // Called before the loop so the instruction message comes first in the request; it is built
    // from the full message list rather than from one message.
    setBasePromptMessage(messages, params, useSystemMessage)

    for (message in messages) {
      when (message) {
        is Prompt.MemoryMessage,
        is Prompt.UserMessage -> {
          // Memory messages are sent exactly like user messages, so the model sees them with the
          // user role.
          params.addUserMessage(toUserMessage(message.chunks))
        }

        is Prompt.ModelMessage -> {
          // Assistant text is flattened by chunksToString, which throws if the model message holds
          // a BlobChunk.
          params.addAssistantMessage(chunksToString(message.chunks))
        }

        is Prompt.ContextMessage -> {
          // Context is sent as a single plain-string user message rather than as content parts.
          params.addUserMessage(makeContextMessageString(message))
        }

        is Prompt.FunctionCallMessage -> {
          val assistantMessageParam = makeFunctionCallMessage(message)
          params.addMessage(assistantMessageParam)
          // makeFunctionCallMessage stores one tool call whose id is the function name, so this id
          // equals message.name; the next FunctionResponseMessage reuses it even if other calls
          // come in between.
          lastToolCallId =
            assistantMessageParam
              .toolCalls()
              .getOrNull()
              ?.firstOrNull()
              ?.function()
              ?.getOrNull()
              ?.id()
        }

        is Prompt.FunctionResponseMessage -> {
          // With no earlier function call, lastToolCallId is null and makeFunctionResponseMessage
          // falls back to the response's own name.
          val toolMessageParam = makeFunctionResponseMessage(message, lastToolCallId)
          params.addMessage(toolMessageParam)

          // BlobChunks in the tool response messages are passed as user messages.
          val blobChunks = message.chunks.filterIsInstance<Prompt.BlobChunk>()
          // The tool message omits blobs, so images follow it as a separate user message;
          // unsupported mime types throw there.
          if (blobChunks.isNotEmpty()) {
            params.addUserMessage(toUserMessage(blobChunks))
          }
        }

        is Prompt.RuleMessage -> {
          // Already included directly in the requests call.
        }

        is Prompt.SystemMessage -> {
          // Already included directly in the requests call.
        }
      }
    }

    // If the predicate drops every tool, neither tools nor tool choice is set, and
    // prompt.functionCallingMode has no effect.
    val tools = prompt.functions.filter { includeToolInRequest(it, modelConfig) }

    if (tools.isNotEmpty()) {
      val functionCallingMode =
        when (prompt.functionCallingMode) {
          Prompt.FunctionCallingMode.AUTO -> ChatCompletionToolChoiceOption.Auto.AUTO
          // ANY maps to REQUIRED, which obliges the model to call at least one of the listed
          // tools.
          Prompt.FunctionCallingMode.ANY -> ChatCompletionToolChoiceOption.Auto.REQUIRED
          Prompt.FunctionCallingMode.NONE -> ChatCompletionToolChoiceOption.Auto.NONE
        }
      params.toolChoice(functionCallingMode)
      params.tools(
        tools.map {
          // The two constructor flags are passed to every tool's conversion unchanged.
          it.toChatCompletionTool(
            false,
            forceRequireAllToolParameters,
            addToolParametersEvenIfEmpty,
          )
        }
      )
    }

    if (includeUsage) {
      // Usage reporting is requested through stream options, so it applies to streamed requests,
      // where usage arrives in a chunk that assembleResponseChunks reads.
      params.streamOptions(ChatCompletionStreamOptions.builder().includeUsage(true).build())
    }

    return params.build()
  }

  companion object {
    /**
     * setBasePromptMessage checks this property; only the exact string "true" selects the system
     * role.
     */
    const val SEND_AS_SYSTEM_MESSAGE_PROPERTY = "studio.ml.openai.chat.sendAsSystemMessage"
  }

  /** Convert the OpenAI response into [Content] classes */
  fun processResponse(responseFlow: Flow<ChatCompletion>): Flow<Content> {
    // These values will be mutated in flow.
    val tokenUsageMetadata = MutableTokenUsageMetadata()
    // The map is taken once, before any usage update, and the same instance is attached to every
    // text item this flow emits.
    val metadata = tokenUsageMetadata.toMetadataMap()

    // Each completion yields, in order, its text, its refusal text and then its function calls;
    // any of these may be absent.
    return responseFlow.transform { chatCompletion ->
      chatCompletion.usage().getOrNull()?.let {
        tokenUsageMetadata.update(
          promptTokens = it.promptTokens(),
          completionTokens = it.completionTokens(),
          totalTokens = it.totalTokens(),
        )
      }
      // Only the first choice is read; a completion with no choices still updates usage but emits
      // nothing.
      val message = chatCompletion.choices().getOrNull(0)?.message() ?: return@transform
      message.content().getOrNull()?.let { emit(Content.TextContent(it, metadata = metadata)) }

      message
        .refusal()
        .getOrNull()
        ?.let { rejectionReason ->
          // Create a text message with the rejection reason
          emit(Content.TextContent(rejectionReason, metadata = metadata))
        }

      message
        .toolCalls()
        .getOrNull()
        ?.mapNotNull { toolCall -> toolCall.function().getOrNull() }
        ?.forEach { functionToolCall ->
          val toolCallId = functionToolCall.id()
          val function = functionToolCall.function()
          // The arguments come as a JSON string; a parse failure is rethrown with the tool name
          // and raw text, which ends the flow with that exception.
          val rawArgs = function.arguments()
          // The usage pair is read at this point, so it reflects the usage seen so far, including
          // this completion's.
          val callMetadata =
            mapOf(
              "toolCallId" to toolCallId,
              "rawArguments" to rawArgs,
              tokenUsageMetadata.toMetadataPair(),
            )
          val args =
            try {
              OpenAiChatImpl.parseArguments(rawArgs)
            } catch (e: Exception) {
              throw RuntimeException(
                "Failed to parse arguments for tool '${function.name()}' with arguments '$rawArgs'",
                e,
              )
            }
          emit(
            Content.FunctionCall(
              name = function.name(),
              args = args,
              metadata = callMetadata,
            )
          )
        }
    }
  }

  /**
   * Text deltas are emitted as soon as they arrive, while tool calls are buffered and emitted only
   * after responseFlow completes normally.
   */
  fun assembleResponseChunks(responseFlow: Flow<ChatCompletionChunk>): Flow<Content> = flow {
    // These values will be mutated in flow.
    val tokenUsageMetadata = MutableTokenUsageMetadata()
    // Keyed by the tool call's index, because the id and name usually arrive in one chunk and the
    // arguments are split across later chunks.
    val toolCalls: MutableMap<Long, ToolCallAssembler> = mutableMapOf()
    val metadata = tokenUsageMetadata.toMetadataMap()
    responseFlow.collect { response ->
      response.usage().getOrNull()?.let {
        tokenUsageMetadata.update(
          promptTokens = it.promptTokens(),
          completionTokens = it.completionTokens(),
          totalTokens = it.totalTokens(),
        )
      }

      // Chunks without a choice of index 0, such as a usage-only chunk, only update the token
      // usage.
      val delta = response.choices().find { it.index() == 0L }?.delta()
      delta?.content()?.getOrNull()?.let {
        emit(Content.TextContent(it, metadata = metadata))
      }
      delta?.toolCalls()?.getOrNull()?.forEach {
        // For example, fragments for index 0 carrying id "a" and name "f" with args {"x", then
        // args :1} give one call f with arguments {"x":1}; a later id or name overwrites an
        // earlier one.
        toolCalls
          .getOrPut(it.index()) { ToolCallAssembler(it.index()) }
          .apply {
            it.id().getOrNull()?.let { id = it }
            it.function().getOrNull()?.let { function ->
              function.name().getOrNull()?.let { name = it }
              function.arguments().getOrNull()?.let { arguments.append(it) }
            }
          }
      }
    }

    // mutableMapOf keeps insertion order, so calls are emitted in the order their indexes first
    // appeared; an upstream failure means none are emitted.
    toolCalls.values.forEach { toolCall ->
      val rawArgs = toolCall.arguments.toString()
      val args =
        try {
          OpenAiChatImpl.parseArguments(rawArgs)
        } catch (e: Exception) {
          throw RuntimeException(
            "Failed to parse arguments for tool '${toolCall.name}' with arguments '$rawArgs'",
            e,
          )
        }
      // The usage pair is read after the whole stream, so it includes any usage reported in the
      // last chunks.
      val callMetadata =
        mapOf(
          "toolCallId" to toolCall.id,
          "rawArguments" to rawArgs,
          tokenUsageMetadata.toMetadataPair(),
        )

      emit(
        Content.FunctionCall(
          name = toolCall.name,
          args = args,
          metadata = callMetadata,
        )
      )
    }
  }

  /**
   * Picks the role of the instruction message: system when the caller asks for it or the property
   * is "true", developer otherwise.
   */
  private fun setBasePromptMessage(
    allMessages: List<Prompt.Message>,
    requestBuilder: ChatCompletionCreateParams.Builder,
    useSystemMessage: Boolean,
  ) {
    // Set the base system message
    if (useSystemMessage || System.getProperty(SEND_AS_SYSTEM_MESSAGE_PROPERTY, "false") == "true") {
      requestBuilder.addSystemMessage(allInstructions(allMessages))
    } else {
      requestBuilder.addDeveloperMessage(allInstructions(allMessages))
    }
  }

  /**
   * Prompt function calls carry no id, so the function name is used as the id, and createParams
   * reads it back to link the following response.
   */
  fun makeFunctionCallMessage(
    message: Prompt.FunctionCallMessage
  ): ChatCompletionAssistantMessageParam {
    // The function name serves as the tool call id.
    val dummyToolCallId = message.name
    val toolCallBuilder = ChatCompletionMessageFunctionToolCall.builder().id(dummyToolCallId)
    // Arguments are serialized to a JSON string with GSON, the form the chat API expects for tool
    // call arguments.
    val function =
      ChatCompletionMessageFunctionToolCall.Function.builder()
        .name(message.name)
        .arguments(OpenAiChatImpl.GSON.toJson(message.args))
        .build()
    // The tool call type is set explicitly to "function".
    val toolCall = toolCallBuilder.function(function).type(JsonValue.from("function")).build()
    return ChatCompletionAssistantMessageParam.builder().addToolCall(toolCall).build()
  }

  fun makeFunctionResponseMessage(
    message: Prompt.FunctionResponseMessage,
    toolCallId: String?,
  ): ChatCompletionToolMessageParam {
    // Only text and code become tool content; blobs are sent separately by createParams, and
    // thought chunks are dropped.
    val contentParts =
      message.chunks
        .mapNotNull { chunk ->
          when (chunk) {
            is Prompt.BlobChunk -> null // These will be added as user messages
            is Prompt.TextChunk -> {
              // Trim the text; blank text becomes a single space.
              ChatCompletionContentPartText.builder()
                .type(JsonValue.from("text"))
                .text(chunk.text.let { if (it.isBlank()) " " else it.trim() })
                .build()
            }

            is Prompt.CodeChunk -> {
              // Code is sent as its query string, and a null query becomes an empty part.
              ChatCompletionContentPartText.builder()
                .type(JsonValue.from("text"))
                .text(chunk.queryString() ?: "")
                .build()
            }

            is Prompt.ThoughtChunk -> {
              null
            }
          }
        }

    // The content is always an array of parts, which is empty when the response held only blobs or
    // thoughts.
    val content = ChatCompletionToolMessageParam.Content.ofArrayOfContentParts(contentParts)

    // Falling back to the name matches the id makeFunctionCallMessage gives a call of the same
    // name.
    return ChatCompletionToolMessageParam.builder()
      .toolCallId(toolCallId ?: message.name)
      .content(content)
      .build()
  }

  /**
   * Chunk queries are joined by newlines, followed by the file context, and the whole string is
   * trimmed; for example, chunk "a" with an empty file context gives "a\n", which trims to "a".
   */
  private fun makeContextMessageString(message: Prompt.ContextMessage): String {
    return (message.chunks.joinToString(separator = "\n") { it.queryString() ?: "" } +
        "\n" +
        fileContext(message.files))
      .trim()
  }

  /**
   * Blank text becomes one space and other text is trimmed, for example "  " gives " " and " hi "
   * gives "hi".
   */
  private fun Prompt.TextChunk.toContentPart(): ChatCompletionContentPart {
    return ChatCompletionContentPart.ofText(
      ChatCompletionContentPartText.builder()
        .text(text.let { if (it.isBlank()) " " else it.trim() })
        .build()
    )
  }

  private fun Prompt.CodeChunk.toContentPart(): ChatCompletionContentPart {
    return ChatCompletionContentPart.ofText(
      ChatCompletionContentPartText.builder().text(queryString() ?: "").build()
    )
  }

  /**
   * The image is passed as a URL built by chunkToImageUrl from the chunk.
   */
  private fun Prompt.BlobChunk.toImageContentPart(): ChatCompletionContentPart {
    val imageUrl = ChatCompletionContentPartImage.ImageUrl.builder().url(this.chunkToImageUrl())

    return ChatCompletionContentPart.ofImageUrl(
      ChatCompletionContentPartImage.builder().imageUrl(imageUrl.build()).build()
    )
  }

  /**
   * Builds multi-part user content; thought chunks are dropped, and an unsupported image type
   * throws, which aborts createParams.
   */
  private fun toUserMessage(chunks: List<Prompt.Chunk>): ChatCompletionUserMessageParam.Content {
    return ChatCompletionUserMessageParam.Content.ofArrayOfContentParts(
      chunks.mapNotNull { chunk ->
        when (chunk) {
          is Prompt.BlobChunk -> {
            if (!supportedImageMimeTypes.contains(chunk.mimeType)) {
              throw IllegalArgumentException("BlobChunk type not supported: ${chunk.mimeType}")
            }
            chunk.toImageContentPart()
          }

          is Prompt.CodeChunk -> chunk.toContentPart()
          is Prompt.TextChunk -> chunk.toContentPart()
          is Prompt.ThoughtChunk -> null
        }
      }
    )
  }

  /** Concatenates the text representation of the chunks. */
  fun chunksToString(chunks: List<Prompt.Chunk>) =
    chunks
      .joinToString(separator = "\n") {
        // Thought chunks add an empty entry but still get a separator, so Text "a", Thought, Text
        // "b" gives "a\n\nb"; a result that is empty after trimming, such as only thoughts,
        // becomes " ".
        when (it) {
          is Prompt.BlobChunk -> throw IllegalArgumentException("BlobChunk type not supported: ${it.mimeType}")
          is Prompt.CodeChunk -> it.queryString() ?: ""
          is Prompt.TextChunk -> it.text
          is Prompt.ThoughtChunk -> ""
        }
      }
      .trim()
      .let { it.ifEmpty { " " } } // An empty result becomes a single space
}
