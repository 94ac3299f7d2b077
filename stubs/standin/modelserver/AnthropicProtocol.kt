// Stand-in for Anthropic's messages API and model list (the wire format anthropic-java reads):
// POST /v1/messages, whole or as streamed events, with tool_use blocks and, when thinking is
// asked for, a thinking block; GET /v1/models in Anthropic's shape.
package standin.modelserver

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object AnthropicProtocol {
  fun install(server: ModelServer) {
    server.addRoute("POST", "/v1/messages", ::messages)
  }

  /**
   * has_more is always false here and no limit, before_id or after_id paging is read, while
   * Anthropic's model list returns its models in pages.
   */
  fun modelList(modelIds: List<String>): StandInResponse =
    StandInResponse.json(
      buildJsonObject {
        putJsonArray("data") {
          modelIds.forEach { id ->
            addJsonObject {
              put("type", "model")
              put("id", id)
              put("display_name", id)
              put("created_at", "2025-01-01T00:00:00Z")
              put("lifecycle", "active")
            }
          }
        }
        put("has_more", false)
        put("first_id", modelIds.firstOrNull()?.let(::JsonPrimitive) ?: JsonNull)
        put("last_id", modelIds.lastOrNull()?.let(::JsonPrimitive) ?: JsonNull)
      }
    )

  /**
   * Unlike Anthropic, which rejects a request without max_tokens, this reads no max_tokens,
   * temperature or stop_sequences, so stop_reason is only ever end_turn or tool_use, never
   * max_tokens or stop_sequence.
   */
  fun messages(request: StandInRequest): StandInResponse {
    val body = request.json()
    val turns = buildList {
      when (val system = body["system"]) {
        is JsonPrimitive -> add(Turn(Role.SYSTEM, system.content))
        is JsonArray -> add(Turn(Role.SYSTEM, blocksText(system)))
        else -> {}
      }
      body["messages"]?.jsonArray.orEmpty().forEach { addAll(toTurns(it.jsonObject)) }
    }
    val tools = body["tools"]?.jsonArray.orEmpty().mapNotNull { it.jsonObject.string("name") }
    val reply = ReplyPlanner.plan(turns, tools)
    // Any thinking type other than disabled turns thinking on here, with no budget_tokens check,
    // which Anthropic makes for enabled thinking.
    val thinking = body.obj("thinking")?.string("type").let { it != null && it != "disabled" }
    val id = "msg_${System.nanoTime()}"
    // Usage figures come from OpenAiChatProtocol.words, not from Anthropic's tokenizer.
    val inputTokens = turns.sumOf { OpenAiChatProtocol.words(it.text) }
    val outputTokens = OpenAiChatProtocol.words(reply.text) + reply.toolCalls.sumOf { OpenAiChatProtocol.words(it.argumentsJson) }
    val stopReason = if (reply.toolCalls.isEmpty()) "end_turn" else "tool_use"
    // The signature is a plain string built from the thinking text's hash and is never checked
    // when thinking blocks come back, whereas Anthropic's is opaque and verified.
    val signature = "standin-${reply.thinking.hashCode()}"

    val blocks = buildList {
      if (thinking) add(thinkingBlock(reply.thinking, signature))
      if (reply.text.isNotEmpty() || reply.toolCalls.isEmpty()) add(textBlock(reply.text))
      reply.toolCalls.forEach { add(toolUseBlock(it, it.arguments)) }
    }
    fun message(content: List<JsonObject>, stop: String?, output: Int) =
      buildJsonObject {
        put("id", id)
        put("type", "message")
        put("role", "assistant")
        put("model", body["model"] ?: JsonPrimitive(""))
        put("content", JsonArray(content))
        put("stop_reason", stop?.let(::JsonPrimitive) ?: JsonNull)
        put("stop_sequence", JsonNull)
        put("container", JsonNull)
        putJsonObject("usage") {
          put("input_tokens", inputTokens)
          put("output_tokens", output)
          put("cache_creation_input_tokens", 0)
          put("cache_read_input_tokens", 0)
          put("server_tool_use", JsonNull)
          put("service_tier", "standard")
        }
      }
    if (body["stream"]?.jsonPrimitive?.booleanOrNull != true) return StandInResponse.json(message(blocks, stopReason, outputTokens))

    // No ping events are sent, though Anthropic's streams may interleave them.
    val events = mutableListOf<String>()
    fun event(type: String, data: JsonObject) {
      events += "event: $type\ndata: ${JsonObject(mapOf("type" to JsonPrimitive(type)) + data)}\n\n"
    }
    fun delta(index: Int, delta: JsonObject) =
      event("content_block_delta", buildJsonObject { put("index", index); put("delta", delta) })
    event("message_start", buildJsonObject { put("message", message(emptyList(), null, 1)) })
    blocks.forEachIndexed { index, block ->
      when (block.string("type")) {
        "thinking" -> {
          event("content_block_start", buildJsonObject { put("index", index); put("content_block", thinkingBlock("", "")) })
          OpenAiChatProtocol.pieces(reply.thinking).forEach { delta(index, buildJsonObject { put("type", "thinking_delta"); put("thinking", it) }) }
          delta(index, buildJsonObject { put("type", "signature_delta"); put("signature", signature) })
        }
        "text" -> {
          event("content_block_start", buildJsonObject { put("index", index); put("content_block", textBlock("")) })
          OpenAiChatProtocol.pieces(reply.text).forEach { delta(index, buildJsonObject { put("type", "text_delta"); put("text", it) }) }
        }
        else -> {
          val call = reply.toolCalls.first { it.id == block.string("id") }
          event("content_block_start", buildJsonObject { put("index", index); put("content_block", toolUseBlock(call, JsonObject(emptyMap()))) })
          call.argumentsJson.chunked(16).forEach { delta(index, buildJsonObject { put("type", "input_json_delta"); put("partial_json", it) }) }
        }
      }
      event("content_block_stop", buildJsonObject { put("index", index) })
    }
    event(
      "message_delta",
      buildJsonObject {
        putJsonObject("delta") { put("stop_reason", stopReason); put("stop_sequence", JsonNull) }
        putJsonObject("usage") { put("input_tokens", inputTokens); put("output_tokens", outputTokens) }
      },
    )
    event("message_stop", JsonObject(emptyMap()))
    return StandInResponse.sse(events)
  }

  /** A message's turns: its text (and tool_use) as one turn, each tool_result as a TOOL turn. */
  private fun toTurns(message: JsonObject): List<Turn> {
    val role = when (message.string("role")) { "assistant" -> Role.ASSISTANT; "system" -> Role.SYSTEM; else -> Role.USER }
    val content = message["content"]
    if (content !is JsonArray) return listOf(Turn(role, (content as? JsonPrimitive)?.content.orEmpty()))
    val blocks = content.map { it.jsonObject }
    val results = blocks.filter { it.string("type") == "tool_result" }.map { Turn(Role.TOOL, resultText(it["content"])) }
    val rest = blocks.filter { it.string("type") != "tool_result" }
    val files = rest.filter { it.string("type") == "image" || it.string("type") == "document" }.map { it.string("title") ?: it.string("type")!! }
    val calls = rest.filter { it.string("type") == "tool_use" }.map { "call ${it.string("name")} ${it["input"]}" }
    val text = (listOf(blocksText(JsonArray(rest))) + calls).filter { it.isNotEmpty() }.joinToString("\n")
    return results + if (text.isNotEmpty() || results.isEmpty()) listOf(Turn(role, text, files)) else emptyList()
  }

  private fun blocksText(blocks: JsonArray) = blocks.mapNotNull { (it as? JsonObject)?.takeIf { b -> b.string("type") == "text" }?.string("text") }.joinToString("\n")

  private fun resultText(content: JsonElement?) =
    when (content) {
      is JsonPrimitive -> content.content
      is JsonArray -> blocksText(content)
      else -> ""
    }

  private fun thinkingBlock(text: String, signature: String) =
    buildJsonObject { put("type", "thinking"); put("thinking", text); put("signature", signature) }

  private fun textBlock(text: String) = buildJsonObject { put("type", "text"); put("text", text); put("citations", JsonNull) }

  private fun toolUseBlock(call: ToolCall, input: JsonObject) =
    buildJsonObject {
      put("type", "tool_use")
      put("id", call.id)
      put("name", call.name)
      put("input", input)
      putJsonObject("caller") { put("type", "direct") }
    }
}
