package com.android.studio.ml.backends.openai

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.gson.Gson
import com.openai.client.OpenAIClientAsync
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A model of an OpenAI-compatible server, asked through its chat completions API. When the server
 * says a model only answers through the Responses API, the request goes there instead; when it
 * refuses the developer role, the instructions go as a system message; when it refuses streaming,
 * the answer comes whole.
 */
internal class OpenAiChatImpl(
  private val config: ModelConfig,
  private val modelId: String,
  private val clientProvider: () -> OpenAIClientAsync,
  private val completionApi: OpenAiCompletionApi =
    OpenAiCompletionApi(false, false) { _, modelConfig -> modelConfig.supportsFunctionCalling },
) : Model {
  override fun config(): ModelConfig = config

  override fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> = flow {
    var useSystemMessage = false
    var streaming = config.streaming
    while (true) {
      var emitted = false
      try {
        request(prompt, useSystemMessage, streaming).collect {
          emitted = true
          emit(it)
        }
        return@flow
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (emitted) throw toStatusRuntimeException(e)
        when (detectErrorType(e)) {
          ErrorType.INVALID_MESSAGE_ROLE -> if (useSystemMessage) throw toStatusRuntimeException(e) else useSystemMessage = true
          ErrorType.STREAMING_NOT_SUPPORTED -> if (!streaming) throw toStatusRuntimeException(e) else streaming = false
          ErrorType.COMPLETION_NOT_SUPPORTED -> {
            OpenAiResponsesApi(this@OpenAiChatImpl.config, modelId, clientProvider).generateContent(prompt, config).collect { emit(it) }
            return@flow
          }
          else -> throw toStatusRuntimeException(e)
        }
      }
    }
  }

  private fun request(prompt: Prompt, useSystemMessage: Boolean, streaming: Boolean): Flow<Content> {
    val params = completionApi.createParams(modelId, prompt, config, useSystemMessage, includeUsage = streaming)
    val completions = clientProvider().chat().completions()
    return if (streaming) completionApi.assembleResponseChunks(toFlow(completions.createStreaming(params)))
    else completionApi.processResponse(toFlow(completions.create(params)))
  }

  companion object {
    val GSON = Gson()

    /** The arguments of a tool call: a JSON object as a map; blank text is no arguments. */
    fun parseArguments(rawArguments: String): Map<String, Any?> {
      if (rawArguments.isBlank()) return emptyMap()
      val element = Json.parseToJsonElement(rawArguments)
      require(element is JsonObject) { "Tool arguments are not a JSON object: $rawArguments" }
      @Suppress("UNCHECKED_CAST")
      return toPlain(element) as Map<String, Any?>
    }

    /** The plain Kotlin value of a JSON element (maps, lists, strings, numbers, booleans, null). */
    fun toPlain(element: JsonElement): Any? = GSON.fromJson(element.toString(), Any::class.java)
  }
}
