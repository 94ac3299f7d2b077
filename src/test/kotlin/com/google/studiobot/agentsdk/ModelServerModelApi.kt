package com.google.studiobot.agentsdk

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
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Test helper: a [ModelApi] that asks the stand-in model server's OpenAI chat completions endpoint
 * at [baseUrl] (tools are offered by name with an open schema).
 */
class ModelServerModelApi(private val baseUrl: String, inputTokenLimit: Long = 128_000) : ModelApi {
  override val config = ModelConfig(id = "standin-model", displayName = "Stand-in", providerClass = "standin", inputTokenLimit = inputTokenLimit)

  private val client = HttpClient.newHttpClient()

  override fun streamGenerateContent(request: ModelRequest): Flow<ModelResponse> = flow {
    val body = buildJsonObject {
      put("model", config.id)
      putJsonArray("messages") {
        addJsonObject { put("role", "system"); put("content", request.systemPrompt) }
        for (message in request.messages) {
          when (message) {
            is UserChatMessage -> addJsonObject { put("role", "user"); put("content", message.text) }
            is ModelChatMessage -> addJsonObject {
              put("role", "assistant")
              put("content", message.text)
              if (message.toolCalls.isNotEmpty()) putJsonArray("tool_calls") {
                message.toolCalls.forEach { call ->
                  addJsonObject { put("id", call.id); put("type", "function"); putJsonObject("function") { put("name", call.name); put("arguments", call.args) } }
                }
              }
            }
            is ToolResultChatMessage -> message.toolResponses.forEach { r ->
              addJsonObject { put("role", "tool"); put("tool_call_id", r.toolCallId); put("content", r.response) }
            }
          }
        }
      }
      if (request.tools.isNotEmpty()) putJsonArray("tools") {
        request.tools.forEach { t -> addJsonObject { put("type", "function"); putJsonObject("function") { put("name", t.name); put("description", t.description); putJsonObject("parameters") { put("type", "object") } } } }
      }
    }
    val http = HttpRequest.newBuilder(URI.create("$baseUrl/v1/chat/completions"))
      .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
    val response = client.send(http, HttpResponse.BodyHandlers.ofString())
    check(response.statusCode() == 200) { "Model server answered ${response.statusCode()}: ${response.body()}" }
    val json = Json.parseToJsonElement(response.body()).jsonObject
    val message = json["choices"]!!.jsonArray[0].jsonObject["message"]!!.jsonObject
    val text = (message["content"] as? JsonNull)?.let { "" } ?: message["content"]?.jsonPrimitive?.contentOrNull ?: ""
    val calls = (message["tool_calls"] as? JsonArray).orEmpty().map {
      val call = it.jsonObject
      val function = call["function"]!!.jsonObject
      ToolCall(call["id"]!!.jsonPrimitive.content, function["name"]!!.jsonPrimitive.content, function["arguments"]!!.jsonPrimitive.content)
    }
    val usage = (json["usage"] as? JsonObject)?.let { ModelUsageStats(totalTokens = it["total_tokens"]!!.jsonPrimitive.long) }
    emit(ModelResponseChunk(deltaText = text.ifEmpty { null }, deltaToolCalls = calls, usage = usage))
    emit(ModelChatMessage(text, calls))
  }
}
