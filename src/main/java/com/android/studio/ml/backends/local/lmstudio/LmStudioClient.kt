/*
 * Talks to an LM Studio server on a local port through LocalHttp, reading both its presence and
 * its models from /api/v0/models.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.LocalChatModelApi
import com.android.studio.ml.backends.local.LocalHttp
import com.android.studio.ml.backends.local.LocalModel
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** LM Studio's local server, known by its REST API under /api/v0. Only its language models are listed. */
class LmStudioClient private constructor(private val http: LocalHttp) : LocalChatModelApi {
  /**
   * The server counts as running only when the endpoint returns a JSON object with a data field;
   * no answer or any other body counts as not running.
   */
  override suspend fun isRunning(): Boolean = (http.getJson("/api/v0/models") as? JsonObject)?.get("data") != null

  override fun getName(): String = "LM Studio"

  /**
   * Entries of type embeddings are dropped; each kept entry must have an id or getValue throws,
   * and a context length is read only when it is an integer.
   */
  override suspend fun models(): List<LocalModel> =
    (http.getJson("/api/v0/models") as? JsonObject)?.get("data")?.jsonArray.orEmpty()
      .map { it.jsonObject }
      .filter { it["type"]?.jsonPrimitive?.content != "embeddings" }
      .map { LocalModel(it.getValue("id").jsonPrimitive.content, contextLength = it["max_context_length"]?.jsonPrimitive?.intOrNull) }

  companion object {
    fun forLocalPort(port: Int, timeout: Duration): LmStudioClient = LmStudioClient(LocalHttp(port, timeout))
  }
}
