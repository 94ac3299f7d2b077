/*
 * Asks an OpenAI-compatible server through its Responses API, which OpenAiChatImpl switches to
 * when a model refuses chat completions. createParams turns the prompt's messages into Responses
 * input items. System and rule messages go into the instructions instead, and the functions become
 * tools. generateContent then streams the reply through assembleResponseChunks. Without streaming,
 * it passes whole responses to ResponseCollector and turns a reported error into
 * ResponseErrorException.
 */
package com.android.studio.ml.backends.openai

import com.android.studio.ml.prompting.allInstructions
import com.android.studio.ml.prompting.chunkToImageUrl
import com.android.studio.ml.prompting.fileContext
import com.android.studio.ml.prompting.queryString
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.MutableTokenUsageMetadata
import com.android.tools.idea.studiobot.prompts.Prompt
import com.openai.client.OpenAIClientAsync
import com.openai.core.JsonValue
import com.openai.models.responses.EasyInputMessage
import com.openai.models.responses.FunctionTool
import com.openai.models.responses.ResponseCreateParams
import com.openai.models.responses.ResponseFunctionToolCall
import com.openai.models.responses.ResponseInputContent
import com.openai.models.responses.ResponseInputImage
import com.openai.models.responses.ResponseInputItem
import com.openai.models.responses.ResponseInputText
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** A model of an OpenAI-compatible server, asked through its Responses API. */
internal class OpenAiResponsesApi(
  private val config: ModelConfig,
  private val modelId: String,
  private val clientProvider: () -> OpenAIClientAsync,
) : Model {
  /** Gathers the streamed argument pieces of the function call [id]. */
  class ToolCallAssembler(val id: String, val name: String) {
    /**
     * Filled by appending each streamed argument piece in the order it arrives.
     */
    val arguments = StringBuilder()
  }

  override fun config(): ModelConfig = config

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> {
    // The params and client are built when generateContent is called, not when the flow is
    // collected, so a failure here throws before any flow exists.
    val params = createParams(prompt)
    val responses = clientProvider().responses()
    return if (config.streaming) {
      assembleResponseChunks(toFlow(responses.createStreaming(params)))
    } else {
      flow {
        // The same usage object goes to the collector and into its metadata map, so both refer to
        // one instance.
        val tokenUsageMetadata = MutableTokenUsageMetadata()
        val collector = ResponseCollector(this, tokenUsageMetadata, mapOf(tokenUsageMetadata.toMetadataPair()))
        toFlow(responses.create(params)).collect { response ->
          response.error().getOrNull()?.let { throw ResponseErrorException(it.message()) }
          collector.emit(response)
        }
      }
    }
  }

  fun createParams(prompt: Prompt): ResponseCreateParams {
    val input = mutableListOf<ResponseInputItem>()
    // Messages keep their order. Most give one input item; a function response with images gives
    // two, and system and rule messages give none.
    for (message in prompt.messages) {
      when (message) {
        is Prompt.UserMessage, is Prompt.MemoryMessage -> input += userMessage(message.chunks)
        is Prompt.ContextMessage ->
          input += textMessage(EasyInputMessage.Role.USER, (message.queryString() + "\n" + fileContext(message.files)).trim())
        is Prompt.ModelMessage -> input += textMessage(EasyInputMessage.Role.ASSISTANT, message.queryString().ifEmpty { " " })
        is Prompt.FunctionCallMessage -> {
          // The function name also serves as the call id, so a response pairs with its call by
          // name; two calls of the same function in one prompt share an id.
          input +=
            ResponseInputItem.ofFunctionCall(
              ResponseFunctionToolCall.builder()
                .callId(message.name)
                .name(message.name)
                .arguments(OpenAiChatImpl.GSON.toJson(message.args))
                .build()
            )
        }
        is Prompt.FunctionResponseMessage -> {
          // The output joins the text of the chunks, one per line; blank output is sent as a
          // single space, like an empty model message above.
          input +=
            ResponseInputItem.ofFunctionCallOutput(
              ResponseInputItem.FunctionCallOutput.builder()
                .callId(message.name)
                .output(message.chunks.mapNotNull { it.queryString() }.joinToString("\n").ifBlank { " " })
                .build()
            )
          // The call output is text only, so any images in the response follow it as a separate
          // user message.
          val blobs = message.chunks.filterIsInstance<Prompt.BlobChunk>()
          if (blobs.isNotEmpty()) input += userMessage(blobs)
        }
        is Prompt.SystemMessage, is Prompt.RuleMessage -> {} // sent as the instructions
      }
    }
    // System and rule messages, skipped in the loop, reach the server only through these
    // instructions.
    val builder = ResponseCreateParams.builder().model(modelId).instructions(allInstructions(prompt.messages)).inputOfResponse(input)
    // Tools are sent only when the model config declares function calling.
    if (config.supportsFunctionCalling) {
      // addEvenIfEmpty gives every tool a parameters object; a function without parameters sends
      // {"type":"object","properties":{},"required":[]}.
      prompt.functions.forEach { function ->
        builder.addTool(
          FunctionTool.builder()
            .name(function.name)
            .description(function.description)
            .strict(false)
            .parameters(
              FunctionTool.Parameters.builder()
                .putAllAdditionalProperties(
                  (function.parametersSchema(forceRequireAll = false, addEvenIfEmpty = true) ?: emptyMap())
                    .mapValues { JsonValue.from(OpenAiChatImpl.toPlain(it.value)) }
                )
                .build()
            )
            .build()
        )
      }
    }
    return builder.build()
  }

  private fun textMessage(role: EasyInputMessage.Role, text: String): ResponseInputItem =
    ResponseInputItem.ofEasyInputMessage(EasyInputMessage.builder().role(role).content(text).build())

  /**
   * Blobs become images by URL at auto detail, other chunks become text, and chunks with no query
   * string are dropped.
   */
  private fun userMessage(chunks: List<Prompt.Chunk>): ResponseInputItem {
    val parts =
      chunks.mapNotNull { chunk ->
        when (chunk) {
          is Prompt.BlobChunk ->
            ResponseInputContent.ofInputImage(
              ResponseInputImage.builder().imageUrl(chunk.chunkToImageUrl()).detail(ResponseInputImage.Detail.AUTO).build()
            )
          else -> chunk.queryString()?.let { ResponseInputContent.ofInputText(ResponseInputText.builder().text(it).build()) }
        }
      }
    // The result is always one user message, even when every chunk was dropped.
    return ResponseInputItem.ofEasyInputMessage(
      EasyInputMessage.builder().role(EasyInputMessage.Role.USER).contentOfResponseInputMessageContentList(parts).build()
    )
  }
}
