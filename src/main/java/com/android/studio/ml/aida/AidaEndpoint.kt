/*
 * Sends requests to the first-party model server as JSON POSTs, each timed out by its service
 * object's deadline. The service objects are created anew on every property read, and
 * withDeadlineAfter returns a copy with another deadline. Non-2xx answers go through check, which
 * maps the HTTP code to a status and throws. doConversation instead reads the body line by line
 * and decodes each data: line as one response.
 */
package com.android.studio.ml.aida

import aida.com.google.protobuf.GeneratedMessageV3
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.GenerateCodeResponse
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** How long a chat answer may stream (also the deadline of chat feedback events). */
val CHAT_STREAM_DEADLINE = 5.minutes

/** How long a transform event report may take. */
val REPORT_EVENT_DEADLINE = 5.seconds

/**
 * The first-party model server: its address is a setting (system property `studio.ml.aida.url`). Requests and
 * answers are the protocol's messages in JSON form; chat answers stream as server-sent events.
 */
@Service(Service.Level.APP)
class AidaEndpoint(private val baseUrl: () -> String = { System.getProperty(URL_PROPERTY, DEFAULT_URL) }) {
  // Shared by all requests; its connect timeout is separate from each request's deadline.
  private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
  private val json = GeneratedMessageV3.JSON

  // Created on each read, so a deadline from withDeadlineAfter never carries over to later
  // callers.
  val eventServiceStub: EventService
    get() = EventService(Duration.ofMillis(REPORT_EVENT_DEADLINE.inWholeMilliseconds))

  val conversationServiceStub: ConversationService
    get() = ConversationService(Duration.ofMillis(CHAT_STREAM_DEADLINE.inWholeMilliseconds))

  /** Takes client events (feedback, interactions, impressions) on earlier answers. */
  inner class EventService(private val deadline: Duration) {
    // Returns a copy; for example, 2 and SECONDS give a 2000 ms deadline.
    fun withDeadlineAfter(duration: Long, unit: TimeUnit) = EventService(Duration.ofMillis(unit.toMillis(duration)))

    fun registerClientEvent(request: RegisterClientEventRequest) {
      val response = client.send(post(EVENT_PATH, request, deadline), HttpResponse.BodyHandlers.ofString())
      // A successful body is ignored.
      check(response.statusCode(), response.body())
    }
  }

  /** Answers chat turns and code generation requests. */
  inner class ConversationService(private val deadline: Duration) {
    fun withDeadlineAfter(duration: Long, unit: TimeUnit) = ConversationService(Duration.ofMillis(unit.toMillis(duration)))

    /** The answer to [request], piece by piece. */
    fun doConversation(request: DoConversationRequest): Flow<DoConversationResponse> =
      flow {
        // send blocks until the headers arrive, hence flowOn(Dispatchers.IO) below.
        val response = client.send(post(CONVERSATION_PATH, request, deadline), HttpResponse.BodyHandlers.ofLines())
        response.body().use {
          // An error body is read whole as the message and check throws, so no lines are emitted.
          if (response.statusCode() !in 200..299) check(response.statusCode(), response.body().toList().joinToString("\n"))
          for (line in response.body().iterator()) {
            // Only server-sent-event data lines carry a message; blank separators and other fields
            // are skipped.
            if (line.startsWith("data:")) emit(json.decodeFromString(DoConversationResponse.serializer(), line.removePrefix("data:").trim()))
          }
        }
      }.flowOn(Dispatchers.IO)

    fun generateCode(request: GenerateCodeRequest): GenerateCodeResponse {
      val response = client.send(post(GENERATE_CODE_PATH, request, deadline), HttpResponse.BodyHandlers.ofString())
      check(response.statusCode(), response.body())
      // Parsed only after check passes, so an error body is never decoded.
      return json.decodeFromString(GenerateCodeResponse.serializer(), response.body())
    }
  }

  private fun post(path: String, body: GeneratedMessageV3, deadline: Duration): HttpRequest =
    HttpRequest.newBuilder(URI(baseUrl().trimEnd('/') + path))
      .timeout(deadline)
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.toJson()))
      .build()

  // Returns on 2xx and otherwise throws; for example, 429 becomes RESOURCE_EXHAUSTED, while 500 or
  // 502 fall to INTERNAL.
  private fun check(status: Int, body: String) {
    if (status in 200..299) return
    val code =
      when (status) {
        400 -> Status.INVALID_ARGUMENT
        401 -> Status.UNAUTHENTICATED
        403 -> Status.PERMISSION_DENIED
        404 -> Status.NOT_FOUND
        429 -> Status.RESOURCE_EXHAUSTED
        503 -> Status.UNAVAILABLE
        else -> Status.INTERNAL
      }
    throw StatusRuntimeException(code, body)
  }

  companion object {
    /**
     * When this property is unset, the default baseUrl falls back to DEFAULT_URL.
     */
    const val URL_PROPERTY = "studio.ml.aida.url"
    const val DEFAULT_URL = "https://aida.googleapis.com"
    const val CONVERSATION_PATH = "/v1/aida:doConversation"
    const val GENERATE_CODE_PATH = "/v1/aida:generateCode"
    const val EVENT_PATH = "/v1/aida:registerClientEvent"

    @JvmStatic fun getInstance(): AidaEndpoint = service()
  }
}
