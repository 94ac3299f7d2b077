// Stand-in for the code-assist server's generation and telemetry API, added to the stand-in model
// server: POST /v1internal:streamGenerateContent answers a GenerateContentRequest (JSON) with
// server-sent GenerateContentResponse pieces; POST /v1internal:sendTelemetry takes feedback. The
// free tier's request quota is a setting (`standin.aicode.freeTierRequests`); past it, requests are
// refused with 429 RESOURCE_EXHAUSTED.
package standin.modelserver

import com.google.gca.aicode.Content
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerateContentResponse
import com.google.gca.aicode.SendTelemetryRequest
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.part
import com.google.protobuf.ByteString
import com.google.protobuf.Struct
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CodeAssistProtocol private constructor(private val freeTierRequests: Int) {
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
  private val requests = AtomicInteger()

  /** The feedback the server was sent. */
  val telemetry: MutableList<SendTelemetryRequest> = CopyOnWriteArrayList()

  /** The generation requests the server answered or refused. */
  val requestCount: Int
    get() = requests.get()

  private fun generate(request: StandInRequest): StandInResponse {
    if (requests.incrementAndGet() > freeTierRequests) {
      val error = buildJsonObject {
        put("error", buildJsonObject { put("code", 429); put("status", "RESOURCE_EXHAUSTED"); put("message", "Free tier quota exceeded") })
      }
      return StandInResponse(status = 429, body = error.toString(), headers = mapOf("Retry-After" to "60"))
    }
    val body = json.decodeFromString(GenerateContentRequest.serializer(), request.body)
    val turns = buildList {
      body.systemInstruction?.let { add(Turn(Role.SYSTEM, text(it))) }
      body.contents.forEach { content ->
        val responses = content.parts.mapNotNull { it.functionResponse }
        when {
          responses.isNotEmpty() -> responses.forEach { add(Turn(Role.TOOL, it.response.fields.values.joinToString("\n") { v -> v.stringValue })) }
          content.role == "model" -> add(Turn(Role.ASSISTANT, text(content)))
          else -> add(Turn(Role.USER, text(content)))
        }
      }
    }
    val reply = ReplyPlanner.plan(turns, body.tools.flatMap { tool -> tool.functionDeclarations.map { it.name } })
    val responseId = "aicode-${System.nanoTime()}"
    val pieces = buildList {
      if (body.generationConfig?.thinkingConfig?.includeThoughts == true) {
        add(response(responseId) { parts += part { text = reply.thinking; thought = true; thoughtSignature = ByteString.copyFromUtf8("standin") } })
      }
      OpenAiChatProtocol.pieces(reply.text).forEach { piece -> add(response(responseId) { parts += part { text = piece } }) }
      reply.toolCalls.forEach { call ->
        add(response(responseId) { parts += part { functionCall = functionCall { name = call.name; args = Struct.fromJson(call.arguments) } } })
      }
      add(
        response(responseId) {}.also {
          it.candidates.single().finishReason = "STOP"
          it.usageMetadata = GenerateContentResponse.UsageMetadata().apply {
            promptTokenCount = turns.sumOf { t -> OpenAiChatProtocol.words(t.text) }.toLong()
            candidatesTokenCount = OpenAiChatProtocol.words(reply.text).toLong()
            totalTokenCount = promptTokenCount + candidatesTokenCount
          }
        }
      )
    }
    return StandInResponse.sse(pieces.map { "data: ${json.encodeToString(GenerateContentResponse.serializer(), it)}\n\n" })
  }

  private fun response(id: String, content: Content.() -> Unit) =
    GenerateContentResponse().apply {
      responseId = id
      candidates += GenerateContentResponse.Candidate().apply { this.content = Content().apply { role = "model" }.apply(content) }
    }

  private fun text(content: Content): String = content.parts.mapNotNull { it.text }.joinToString("\n")

  companion object {
    const val FREE_TIER_REQUESTS_PROPERTY = "standin.aicode.freeTierRequests"
    const val GENERATE_PATH = "/v1internal:streamGenerateContent"
    const val TELEMETRY_PATH = "/v1internal:sendTelemetry"

    /** Adds the code-assist routes to [server]. */
    fun install(server: ModelServer): CodeAssistProtocol {
      val protocol = CodeAssistProtocol(Integer.getInteger(FREE_TIER_REQUESTS_PROPERTY, 1000))
      server.addRoute("POST", GENERATE_PATH) { protocol.generate(it) }
      server.addRoute("POST", TELEMETRY_PATH) { request ->
        protocol.telemetry += Json { ignoreUnknownKeys = true }.decodeFromString(SendTelemetryRequest.serializer(), request.body)
        StandInResponse.json(buildJsonObject {})
      }
      return protocol
    }
  }
}
