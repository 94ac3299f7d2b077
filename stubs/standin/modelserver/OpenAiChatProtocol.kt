// Stand-in for an OpenAI-compatible server's chat completions and model list (the wire format
// openai-java reads): POST /v1/chat/completions, streamed or not, and GET /v1/models.
package standin.modelserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers chat completions and the model list in OpenAI's shape, but no model runs: the request's
 * turns and tool names go to ReplyPlanner, whose reply is sent whole or, when stream is true, as
 * data events ending with [DONE].
 */
object OpenAiChatProtocol {
  fun install(server: ModelServer) {
    server.addRoute("POST", "/v1/chat/completions", ::chatCompletions)
  }

  fun modelList(modelIds: List<String>): StandInResponse =
    StandInResponse.json(
      buildJsonObject {
        put("object", "list")
        putJsonArray("data") {
          // Every model gets created 0 and owner standin as fixed values, where OpenAI gives each
          // model its own creation time and owner.
          modelIds.forEach { id -> addJsonObject { put("id", id); put("object", "model"); put("created", 0); put("owned_by", "standin") } }
        }
      }
    )

  fun chatCompletions(request: StandInRequest): StandInResponse {
    val body = request.json()
    // A body without messages still gets a reply, where OpenAI rejects it with a 400 error.
    // Sampling settings and tool_choice are ignored, while OpenAI honors tool_choice.
    val turns = body["messages"]?.jsonArray.orEmpty().map { toTurn(it.jsonObject) }
    val tools = body["tools"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.obj("function")?.string("name") }
    val reply = ReplyPlanner.plan(turns, tools)
    val model = body.string("model") ?: ""
    val id = "chatcmpl-${System.nanoTime()}"
    val created = System.currentTimeMillis() / 1000
    // These counts are whitespace-separated words, not the tokenizer counts OpenAI reports.
    val usage = usage(turns.sumOf { words(it.text) }, words(reply.text) + reply.toolCalls.sumOf { words(it.argumentsJson) })
    val finish = if (reply.toolCalls.isEmpty()) "stop" else "tool_calls"
    if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) {
      return StandInResponse.json(
        buildJsonObject {
          put("id", id)
          put("object", "chat.completion")
          put("created", created)
          put("model", model)
          putJsonArray("choices") {
            addJsonObject {
              put("index", 0)
              putJsonObject("message") {
                put("role", "assistant")
                put("content", if (reply.text.isEmpty() && reply.toolCalls.isNotEmpty()) JsonNull else JsonPrimitive(reply.text))
                put("refusal", JsonNull)
                if (reply.toolCalls.isNotEmpty()) {
                  putJsonArray("tool_calls") {
                    reply.toolCalls.forEach { call ->
                      addJsonObject {
                        put("id", call.id)
                        put("type", "function")
                        putJsonObject("function") { put("name", call.name); put("arguments", call.argumentsJson) }
                      }
                    }
                  }
                }
              }
              put("logprobs", JsonNull)
              put("finish_reason", finish)
            }
          }
          put("usage", usage)
        }
      )
    }
    fun chunk(delta: JsonObject, finishReason: String? = null) =
      buildJsonObject {
        put("id", id)
        put("object", "chat.completion.chunk")
        put("created", created)
        put("model", model)
        putJsonArray("choices") {
          addJsonObject { put("index", 0); put("delta", delta); put("logprobs", JsonNull); put("finish_reason", finishReason?.let(::JsonPrimitive) ?: JsonNull) }
        }
      }
    val chunks = mutableListOf<JsonObject>()
    chunks += chunk(buildJsonObject { put("role", "assistant"); put("content", "") })
    pieces(reply.text).forEach { chunks += chunk(buildJsonObject { put("content", it) }) }
    reply.toolCalls.forEachIndexed { index, call ->
      fun toolDelta(first: Boolean, arguments: String) =
        buildJsonObject {
          putJsonArray("tool_calls") {
            addJsonObject {
              put("index", index)
              if (first) { put("id", call.id); put("type", "function") }
              putJsonObject("function") { if (first) put("name", call.name); put("arguments", arguments) }
            }
          }
        }
      chunks += toolDelta(true, "").let(::chunk)
      call.argumentsJson.chunked(16).forEach { chunks += chunk(toolDelta(false, it)) }
    }
    chunks += chunk(JsonObject(emptyMap()), finish)
    val includeUsage = body.obj("stream_options")?.get("include_usage")?.jsonPrimitive?.booleanOrNull == true
    if (includeUsage) {
      chunks +=
        buildJsonObject {
          put("id", id); put("object", "chat.completion.chunk"); put("created", created); put("model", model)
          put("choices", JsonArray(emptyList())); put("usage", usage)
        }
    }
    return StandInResponse.sse(chunks.map { "data: $it\n\n" } + "data: [DONE]\n\n")
  }

  private fun toTurn(message: JsonObject): Turn {
    val (text, files) = contentText(message["content"])
    return when (message.string("role")) {
      "system", "developer" -> Turn(Role.SYSTEM, text)
      "assistant" -> {
        val calls = message["tool_calls"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.obj("function")?.let { f -> "call ${f.string("name")} ${f.string("arguments")}" } }
        Turn(Role.ASSISTANT, (listOf(text) + calls).filter { it.isNotEmpty() }.joinToString("\n"))
      }
      "tool", "function" -> Turn(Role.TOOL, text)
      else -> Turn(Role.USER, text, files)
    }
  }

  /** Text of a message's content (a string or an array of parts) and the images it carried. */
  fun contentText(content: JsonElement?): Pair<String, List<String>> =
    when (content) {
      null, JsonNull -> "" to emptyList()
      is JsonPrimitive -> content.content to emptyList()
      is JsonArray -> {
        val parts = content.map { it.jsonObject }
        parts.mapNotNull { it.string("text") }.joinToString("\n") to
          parts.filter { it.string("type") == "image_url" || it.string("type") == "input_image" }.map { "image" } +
            parts.mapNotNull { it.obj("file")?.string("filename") ?: it.string("filename") }
      }
      else -> content.toString() to emptyList()
    }

  fun usage(prompt: Int, completion: Int) =
    buildJsonObject { put("prompt_tokens", prompt); put("completion_tokens", completion); put("total_tokens", prompt + completion) }

  fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

  /** The reply cut into streamed pieces of a few words each; joined they give the text back. */
  fun pieces(text: String): List<String> = Regex("""\S*\s*\S*\s*\S*\s*""").findAll(text).map { it.value }.filter { it.isNotEmpty() }.toList()
}

internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
