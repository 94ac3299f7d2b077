/*
 * Talks to the code-assist server over HTTP with JSON bodies, through two views of one shared
 * client: GenerationService streams generated content, and TelemetryService posts feedback. Both
 * build requests through post, which reads the base URL anew each time. Both turn a non-2xx reply
 * into a StatusRuntimeException through error, which carries the server's message and any
 * Retry-After delay. Each access to generationService or telemetryService returns a fresh object
 * with its default deadline.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.openai.statusCodeToStatus
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerateContentResponse
import com.google.gca.aicode.SendTelemetryRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.future.await
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** How long a feedback report may take. */
val REPORT_EVENT_DEADLINE = 5.seconds

/**
 * The code-assist server: its address is a setting (system property `studio.ml.aicode.url`).
 * Requests and answers are JSON; answers to generation requests stream as server-sent events.
 */
@Service(Service.Level.APP)
class AiCodeEndpoint(private val baseUrl: () -> String = { System.getProperty(URL_PROPERTY, DEFAULT_URL) }) {
  // One client serves every request. Connecting may take at most ten seconds, which is separate
  // from each request's deadline.
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  // Unknown fields in replies are skipped, and null fields are left out of request bodies.
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

  val generationService: GenerationService
    get() = GenerationService(Duration.ofMinutes(5))

  val telemetryService: TelemetryService
    get() = TelemetryService(Duration.ofSeconds(30))

  /** Generates content; [deadline] bounds each request. */
  inner class GenerationService(private val deadline: Duration) {
    // Returns a new service rather than changing this one. The duration is turned into
    // milliseconds, so 2 and SECONDS give a 2000 ms deadline.
    fun withDeadlineAfter(duration: Long, unit: TimeUnit) = GenerationService(Duration.ofMillis(unit.toMillis(duration)))

    /** The answer to [request], piece by piece. */
    fun streamGenerateContent(request: GenerateContentRequest): Flow<GenerateContentResponse> =
      flow {
        val response =
          client.send(post(GENERATE_PATH, GenerateContentRequest.serializer(), request, deadline), HttpResponse.BodyHandlers.ofLines())
        // use closes the line stream on every exit, including the throw for a bad status.
        response.body().use {
          // On failure the whole body is read and joined back into one string, so that error can
          // look for the server's message in it.
          if (response.statusCode() !in 200..299) throw error(response.statusCode(), response.body().toList().joinToString("\n"), response)
          for (line in response.body().iterator()) {
            // Only server-sent event lines that start with data: carry a response; blank separator
            // lines and other fields are skipped. Each payload is decoded as one
            // GenerateContentResponse.
            if (line.startsWith("data:")) emit(json.decodeFromString(GenerateContentResponse.serializer(), line.removePrefix("data:").trim()))
          }
        }
      }.flowOn(Dispatchers.IO)
  }

  /** Takes feedback on answers. */
  inner class TelemetryService(private val deadline: Duration) {
    fun withDeadlineAfter(duration: Long, unit: TimeUnit) = TelemetryService(Duration.ofMillis(unit.toMillis(duration)))

    suspend fun sendTelemetry(request: SendTelemetryRequest) {
      // sendAsync with await suspends instead of blocking a thread, so this call needs no IO
      // dispatcher.
      val response = client.sendAsync(post(TELEMETRY_PATH, SendTelemetryRequest.serializer(), request, deadline), HttpResponse.BodyHandlers.ofString()).await()
      if (response.statusCode() !in 200..299) throw error(response.statusCode(), response.body(), response)
    }
  }

  private fun <T> post(path: String, serializer: KSerializer<T>, body: T, deadline: Duration): HttpRequest =
    HttpRequest.newBuilder(URI(baseUrl().trimEnd('/') + path))
      .timeout(deadline)
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json.encodeToString(serializer, body)))
      .build()

  private fun error(status: Int, body: String, response: HttpResponse<*>): StatusRuntimeException {
    // Expects a body shaped like {"error":{"message":...}}. If the body is not JSON or lacks
    // either field, the raw body becomes the message.
    val message =
      runCatching { json.parseToJsonElement(body).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content }.getOrDefault(body)
    // A Retry-After of 30 becomes "30s", which AiCodeQuotaService.parseDelayMillis reads as 30000
    // ms. Without the header the delay is null.
    val retryDelay = response.headers().firstValue("Retry-After").orElse(null)?.let { "${it}s" }
    return StatusRuntimeException(statusCodeToStatus(status), message, null, retryDelay)
  }

  companion object {
    const val URL_PROPERTY = "studio.ml.aicode.url"
    const val DEFAULT_URL = "https://cloudcode-pa.googleapis.com"
    const val GENERATE_PATH = "/v1internal:streamGenerateContent"
    const val TELEMETRY_PATH = "/v1internal:sendTelemetry"

    @JvmStatic fun getInstance(): AiCodeEndpoint = service()
  }
}
