/*
 * Connects to a local OpenAI-compatible server in two ways. LocalHttp answers the liveness and
 * model-list questions on /v1/models, and chatApi builds an OpenAI SDK client for chat on the same
 * port. The constructor is private, so forLocalPort is the only way to get an instance.
 */
package com.android.studio.ml.backends.local.openai

import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.LocalHttp
import com.android.studio.ml.backends.local.LocalModel
import com.openai.client.OpenAIClientAsync
import com.openai.client.okhttp.OpenAIOkHttpClientAsync
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A local server that speaks the OpenAI API, such as llama.cpp's llama-server. */
class LocalOpenAiClient private constructor(private val http: LocalHttp) : LocalChatModelApi {
  /**
   * The server counts as running when /v1/models replies with a JSON object that has a "data"
   * field; any reply that is not a JSON object counts as not running.
   */
  override suspend fun isRunning(): Boolean = (http.getJson("/v1/models") as? JsonObject)?.get("data") != null

  override fun getName(): String = "OpenAI-compatible server"

  /**
   * Each entry of "data" becomes one model, and a missing "data" field gives an empty list; an
   * entry without "id" throws from getValue.
   */
  override suspend fun models(): List<LocalModel> =
    (http.getJson("/v1/models") as? JsonObject)?.get("data")?.jsonArray.orEmpty().map { model ->
      val o = model.jsonObject
      // contextLength is meta.n_ctx_train when that is an integer, else null; for example
      // {"id":"m","meta":{"n_ctx_train":4096}} gives contextLength 4096.
      LocalModel(
        o.getValue("id").jsonPrimitive.content,
        contextLength = (o["meta"] as? JsonObject)?.get("n_ctx_train")?.jsonPrimitive?.intOrNull,
      )
    }

  companion object {
    fun forLocalPort(port: Int, timeout: Duration): LocalOpenAiClient = LocalOpenAiClient(LocalHttp(port, timeout))

    /** A client of the OpenAI API of the server on [port]. */
    fun chatApi(port: Int): OpenAIClientAsync =
      OpenAIOkHttpClientAsync.builder().baseUrl("http://${LocalHttp.LOCAL_HOST}:$port/v1").apiKey("local").timeout(Duration.ofMinutes(5)).build()
  }
}
