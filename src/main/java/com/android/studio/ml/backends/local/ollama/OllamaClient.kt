/*
 * Talks to an Ollama server on a local port through LocalHttp, using /api/version to detect it and
 * /api/tags to list its models.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.LocalHttp
import com.android.studio.ml.backends.local.LocalModel
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Ollama's local server, known by its /api/version and /api/tags endpoints. */
class OllamaClient private constructor(private val http: LocalHttp) : LocalChatModelApi {
  /**
   * The server counts as running only when the answer is a JSON object with a version field.
   */
  override suspend fun isRunning(): Boolean = (http.getJson("/api/version") as? JsonObject)?.get("version") != null

  override fun getName(): String = "Ollama"

  /**
   * Each tag's name becomes the model id; no display name or context length is read, so both stay
   * null.
   */
  override suspend fun models(): List<LocalModel> =
    (http.getJson("/api/tags") as? JsonObject)?.get("models")?.jsonArray.orEmpty().map { it.jsonObject }
      .map { LocalModel(it.getValue("name").jsonPrimitive.content) }

  companion object {
    fun forLocalPort(port: Int, timeout: Duration): OllamaClient = OllamaClient(LocalHttp(port, timeout))
  }
}
