/*
 * Sends a prompt to one Gemini API model and turns the reply into chat content. generateContent
 * builds a JSON body from the prompt's user-side messages, posts it with the key from
 * apiKeyProvider, and emits each reply part as text or a blob, in the order the reply lists them.
 * Nothing is sent until the flow is collected, and the blocking request then runs on the IO
 * dispatcher.
 */
package com.android.studio.ml.aistudio

import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.openai.statusCodeToStatus
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.ModelConfig
import com.android.tools.idea.studiobot.prompts.Prompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

/**
 * A model of the Gemini API called with the user's API key: `POST {url}/v1beta/models/{id}:generateContent`, the
 * URL from setting `aistudio.gemini.url`. Text parts of the reply become text, inline data becomes blobs.
 */
class GeminiModel(private val model: GeminiModels, private val apiKeyProvider: () -> String?) {
  fun config(): ModelConfig = ModelConfig(id = model.id, providerClass = GeminiModel::class.java.name, displayName = model.displayName)

  fun generateContent(prompt: Prompt, config: GenerationConfig): Flow<Content> =
    flow {
      val body =
        buildJsonObject {
          putJsonArray("contents") {
            // System and model messages are left out, so every message sent has role user. Of its
            // chunks, only text and code become parts, both as plain text, and other kinds are not
            // sent.
            for (message in prompt.messages.filter { it !is Prompt.SystemMessage && it !is Prompt.ModelMessage }) {
              add(buildJsonObject {
                put("role", "user")
                putJsonArray("parts") {
                  for (chunk in message.chunks) {
                    when (chunk) {
                      is Prompt.TextChunk -> add(buildJsonObject { put("text", chunk.text) })
                      is Prompt.CodeChunk -> add(buildJsonObject { put("text", chunk.text) })
                      else -> {}
                    }
                  }
                }
              })
            }
          }
          // Asks for both text and images in the answer.
          putJsonObject("generationConfig") { putJsonArray("responseModalities") { add("TEXT"); add("IMAGE") } }
        }
      val request =
        HttpRequest.newBuilder(URI.create("${baseUrl().trimEnd('/')}/v1beta/models/${model.id}:generateContent"))
          .header("Content-Type", "application/json")
          .apply { apiKeyProvider()?.takeIf { it.isNotBlank() }?.let { header("x-goog-api-key", it) } }
          .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
          .build()
      val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
      // Any status other than 200, including other 2xx codes, becomes a StatusRuntimeException
      // whose message is the response body, and this ends the flow.
      if (response.statusCode() != 200) throw StatusRuntimeException(statusCodeToStatus(response.statusCode()), response.body())
      val candidates = Json.parseToJsonElement(response.body()).jsonObject["candidates"]?.jsonArray.orEmpty()
      // Parts of every candidate are read, not only the first. A missing candidates, content or
      // parts field yields no parts rather than an error.
      for (part in candidates.flatMap { it.jsonObject["content"]?.jsonObject?.get("parts")?.jsonArray.orEmpty() }) {
        val obj = part.jsonObject
        obj["text"]?.jsonPrimitive?.content?.let { emit(Content.TextContent(it)) }
        // Inline data needs both mimeType and data; if either is missing, the !! throws and ends
        // the flow. The data is base64 text decoded to bytes.
        obj["inlineData"]?.jsonObject?.let { data ->
          val mimeType = MimeType(data["mimeType"]!!.jsonPrimitive.content)
          emit(Content.BlobContent(Blob(Base64.getDecoder().decode(data["data"]!!.jsonPrimitive.content), mimeType)))
        }
      }
    }.flowOn(Dispatchers.IO)

  /**
   * Read on every request, so a change to the system property takes effect on the next call
   * without a new model.
   */
  private fun baseUrl(): String = System.getProperty(URL_PROPERTY, "https://generativelanguage.googleapis.com")

  companion object {
    const val URL_PROPERTY = "aistudio.gemini.url"
  }
}
