package com.android.studio.ml.backends.local

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.future.await
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Plain GET requests to a server on this machine, with a [timeout] per request. */
class LocalHttp(private val port: Int, private val timeout: Duration) {
  private val client = HttpClient.newBuilder().connectTimeout(timeout).build()

  /** The body of GET [path], or null when nothing answers or the status is not 2xx. */
  suspend fun get(path: String): String? =
    try {
      val request = HttpRequest.newBuilder(URI("http://$LOCAL_HOST:$port$path")).timeout(timeout).GET().build()
      val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
      response.body().takeIf { response.statusCode() in 200..299 }
    } catch (e: java.io.IOException) {
      null
    } catch (e: java.util.concurrent.CompletionException) {
      null
    }

  suspend fun getJson(path: String): JsonElement? = get(path)?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }

  companion object {
    /** The address of this machine's local servers. */
    val LOCAL_HOST: String = System.getProperty("studio.ml.local.host", "127.0.0.1")
  }
}
