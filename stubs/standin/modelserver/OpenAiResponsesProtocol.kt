// Stand-in for the OpenAI responses API (the wire format openai-java reads): POST /v1/responses,
// whole or as streamed events, with function calls and, when reasoning is asked for, a summary.
package standin.modelserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers POST /v1/responses in OpenAI's shape with a planned rather than generated reply. The
 * output items are built once in finished form, and the stream emits events that build up to those
 * same items, ending with response.completed.
 */
object OpenAiResponsesProtocol {
  fun install(server: ModelServer) {
    server.addRoute("POST", "/v1/responses", ::responses)
  }

  fun responses(request: StandInRequest): StandInResponse {
    val body = request.json()
    val turns = buildList {
      body.string("instructions")?.let { add(Turn(Role.SYSTEM, it)) }
      when (val input = body["input"]) {
        is JsonPrimitive -> add(Turn(Role.USER, input.content))
        is JsonArray -> input.forEach { item -> toTurn(item.jsonObject)?.let(::add) }
        else -> {}
      }
    }
    val tools = body["tools"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.takeIf { t -> t.string("type") == "function" }?.string("name") }
    val reply = ReplyPlanner.plan(turns, tools)
    val id = "resp_${System.nanoTime()}"
    val model = body.string("model") ?: ""
    val created = System.currentTimeMillis() / 1000
    val withReasoning = body["reasoning"] is JsonObject

    // The output items in their finished form; the stream builds up to the same items.
    val items = buildList {
      if (withReasoning) add(reasoningItem("rs_$id", JsonArray(listOf(summaryPart(reply.thinking)))))
      if (reply.text.isNotEmpty() || reply.toolCalls.isEmpty()) add(messageItem("msg_$id", "completed", JsonArray(listOf(textPart(reply.text)))))
      reply.toolCalls.forEach { add(functionCallItem(it, "completed", it.argumentsJson)) }
    }
    val inputTokens = turns.sumOf { OpenAiChatProtocol.words(it.text) }
    val outputTokens = OpenAiChatProtocol.words(reply.text) + reply.toolCalls.sumOf { OpenAiChatProtocol.words(it.argumentsJson) }
    fun response(status: String, output: List<JsonObject>, usage: Boolean) =
      buildJsonObject {
        put("id", id)
        put("object", "response")
        put("created_at", created)
        put("status", status)
        put("model", model)
        put("output", JsonArray(output))
        put("error", JsonNull)
        put("incomplete_details", JsonNull)
        put("instructions", body["instructions"] ?: JsonNull)
        put("metadata", JsonObject(emptyMap()))
        put("parallel_tool_calls", true)
        // Temperature, top_p and parallel_tool_calls are fixed here, whereas OpenAI echoes the
        // values the request set.
        put("temperature", 1.0)
        put("tool_choice", body["tool_choice"] ?: JsonPrimitive("auto"))
        put("tools", body["tools"] ?: JsonArray(emptyList()))
        put("top_p", 1.0)
        if (usage) {
          putJsonObject("usage") {
            put("input_tokens", inputTokens)
            // cached_tokens is always 0 here, even for a repeated prompt.
            putJsonObject("input_tokens_details") { put("cached_tokens", 0) }
            put("output_tokens", outputTokens)
            // Reasoning words are counted only here and are left out of output_tokens, whereas
            // OpenAI's output_tokens include reasoning tokens. All counts are words, not tokens.
            putJsonObject("output_tokens_details") { put("reasoning_tokens", if (withReasoning) OpenAiChatProtocol.words(reply.thinking) else 0) }
            put("total_tokens", inputTokens + outputTokens)
          }
        }
      }
    if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) return StandInResponse.json(response("completed", items, true))

    val events = mutableListOf<String>()
    fun event(type: String, fields: JsonObjectBuilder.() -> Unit) {
      val data = buildJsonObject { put("type", type); put("sequence_number", events.size); fields() }
      events += "event: $type\ndata: $data\n\n"
    }
    event("response.created") { put("response", response("in_progress", emptyList(), false)) }
    items.forEachIndexed { index, item ->
      val itemId = item.string("id")!!
      fun JsonObjectBuilder.at() { put("item_id", itemId); put("output_index", index) }
      when (item.string("type")) {
        "reasoning" -> {
          event("response.output_item.added") { put("output_index", index); put("item", reasoningItem(itemId, JsonArray(emptyList()))) }
          event("response.reasoning_summary_part.added") { at(); put("summary_index", 0); put("part", summaryPart("")) }
          OpenAiChatProtocol.pieces(reply.thinking).forEach { piece -> event("response.reasoning_summary_text.delta") { at(); put("summary_index", 0); put("delta", piece) } }
          event("response.reasoning_summary_text.done") { at(); put("summary_index", 0); put("text", reply.thinking) }
          event("response.reasoning_summary_part.done") { at(); put("summary_index", 0); put("part", summaryPart(reply.thinking)) }
        }
        "message" -> {
          event("response.output_item.added") { put("output_index", index); put("item", messageItem(itemId, "in_progress", JsonArray(emptyList()))) }
          event("response.content_part.added") { at(); put("content_index", 0); put("part", textPart("")) }
          OpenAiChatProtocol.pieces(reply.text).forEach { piece ->
            event("response.output_text.delta") { at(); put("content_index", 0); put("delta", piece); put("logprobs", JsonArray(emptyList())) }
          }
          event("response.output_text.done") { at(); put("content_index", 0); put("text", reply.text); put("logprobs", JsonArray(emptyList())) }
          event("response.content_part.done") { at(); put("content_index", 0); put("part", textPart(reply.text)) }
        }
        else -> {
          val call = reply.toolCalls.first { "fc_${it.id}" == itemId }
          event("response.output_item.added") { put("output_index", index); put("item", functionCallItem(call, "in_progress", "")) }
          call.argumentsJson.chunked(16).forEach { piece -> event("response.function_call_arguments.delta") { at(); put("delta", piece) } }
          event("response.function_call_arguments.done") { at(); put("name", call.name); put("arguments", call.argumentsJson) }
        }
      }
      event("response.output_item.done") { put("output_index", index); put("item", item) }
    }
    event("response.completed") { put("response", response("completed", items, true)) }
    return StandInResponse.sse(events)
  }

  private fun toTurn(item: JsonObject): Turn? =
    when (item.string("type") ?: "message") {
      "message" -> {
        val (text, files) = OpenAiChatProtocol.contentText(item["content"])
        when (item.string("role")) {
          "system", "developer" -> Turn(Role.SYSTEM, text)
          "assistant" -> Turn(Role.ASSISTANT, text)
          else -> Turn(Role.USER, text, files)
        }
      }
      "function_call" -> Turn(Role.ASSISTANT, "call ${item.string("name")} ${item.string("arguments")}")
      "function_call_output" -> Turn(Role.TOOL, OpenAiChatProtocol.contentText(item["output"]).first)
      else -> null
    }

  private fun textPart(text: String) =
    buildJsonObject { put("type", "output_text"); put("text", text); put("annotations", JsonArray(emptyList())) }

  private fun summaryPart(text: String) = buildJsonObject { put("type", "summary_text"); put("text", text) }

  private fun messageItem(id: String, status: String, content: JsonArray) =
    buildJsonObject { put("type", "message"); put("id", id); put("status", status); put("role", "assistant"); put("content", content) }

  private fun reasoningItem(id: String, summary: JsonArray) = buildJsonObject { put("type", "reasoning"); put("id", id); put("summary", summary) }

  private fun functionCallItem(call: ToolCall, status: String, arguments: String) =
    buildJsonObject {
      put("type", "function_call")
      put("id", "fc_${call.id}")
      put("call_id", call.id)
      put("name", call.name)
      put("arguments", arguments)
      put("status", status)
    }
}
