// Stand-in for the code-assist server's generation and telemetry API, added to the stand-in model
// server: POST /v1internal:streamGenerateContent answers a GenerateContentRequest (JSON) with
// server-sent GenerateContentResponse pieces; POST /v1internal:sendTelemetry takes feedback. The
// free tier's request quota is a setting (`standin.aicode.freeTierRequests`); past it, requests are
// refused with 429 RESOURCE_EXHAUSTED. POST /v1internal:transformCode answers a TransformCodeRequest with the
// current file changed as the prompt says (the reply in place of the selected segment).
package standin.modelserver

import com.google.gca.aicode.Content
import com.google.gca.aicode.GenerateContentRequest
import com.google.gca.aicode.GenerateContentResponse
import com.google.gca.aicode.SendTelemetryRequest
import com.google.gca.aicode.functionCall
import com.google.gca.aicode.part
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeResponse
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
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

  /** Counts the request against the free tier's quota; the refusal once it is used up. */
  private fun overQuota(): StandInResponse? {
    if (requests.incrementAndGet() > freeTierRequests) {
      val error = buildJsonObject {
        put("error", buildJsonObject { put("code", 429); put("status", "RESOURCE_EXHAUSTED"); put("message", "Free tier quota exceeded") })
      }
      return StandInResponse(status = 429, body = error.toString(), headers = mapOf("Retry-After" to "60"))
    }
    return null
  }

  /**
   * Answers a TransformCodeRequest: the current file with its selected segment (or, with none, the
   * caret's empty one) replaced by the reply to the user's prompt (or command). Only for a signed-in account.
   */
  private fun transform(request: StandInRequest): StandInResponse {
    if (request.header("Authorization").isNullOrBlank()) {
      val error = buildJsonObject { put("error", buildJsonObject { put("code", 401); put("status", "UNAUTHENTICATED"); put("message", "Request had no account credentials") }) }
      return StandInResponse(status = 401, body = error.toString())
    }
    overQuota()?.let { return it }
    val body = json.decodeFromString(TransformCodeRequest.serializer(), request.body)
    val file = body.ideContext?.currentFile ?: return StandInResponse.error(400, "No current file")
    val segments = file.segments.orEmpty()
    val selected = segments.indexOfFirst { it.isSelected }
    val prompt = body.userPrompt?.takeIf { it.isNotBlank() } ?: body.command.orEmpty()
    val turns = listOf(Turn(Role.CONTEXT, segments.joinToString("") { it.content.orEmpty() }, listOfNotNull(file.filePath)), Turn(Role.USER, prompt))
    val replacement = ReplyPlanner.plan(turns, emptyList()).text.let { text ->
      if (selected >= 0 && segments[selected].content.orEmpty().endsWith("\n") && !text.endsWith("\n")) text + "\n" else text
    }
    val newText = segments.withIndex().joinToString("") { (i, segment) -> if (i == selected) replacement else segment.content.orEmpty() }
    val traceId = "standin-transform-${requests.get()}"
    val response = TransformCodeResponse().apply {
      workspaceChanges = listOf(WorkspaceChange().apply { files = listOf(WorkspaceChange.FileChange(newText).apply { filePath = file.filePath.orEmpty(); codeBlockIndex = 0 }) })
      processingDetails = ServerProcessingDetails().apply { tid = traceId }
    }
    return StandInResponse(body = json.encodeToString(TransformCodeResponse.serializer(), response), headers = mapOf("x-cloudaicompanion-trace-id" to traceId))
  }

  /**
   * Generation takes requests without any Authorization header, and transform only checks that one
   * is present and non-blank, while the real Google service refuses calls without a valid OAuth
   * token.
   */
  private fun generate(request: StandInRequest): StandInResponse {
    overQuota()?.let { return it }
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
        // The thought signature is always the same fixed bytes, not an opaque signature produced
        // by the model.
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
            // Token counts come from OpenAiChatProtocol.words, not from the model's tokenizer.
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
    const val TRANSFORM_CODE_PATH = "/v1internal:transformCode"

    /** Adds the code-assist routes to [server]. */
    fun install(server: ModelServer): CodeAssistProtocol {
      val protocol = CodeAssistProtocol(Integer.getInteger(FREE_TIER_REQUESTS_PROPERTY, 1000))
      server.addRoute("POST", GENERATE_PATH) { protocol.generate(it) }
      server.addRoute("POST", TRANSFORM_CODE_PATH) { protocol.transform(it) }
      server.addRoute("POST", TELEMETRY_PATH) { request ->
        protocol.telemetry += Json { ignoreUnknownKeys = true }.decodeFromString(SendTelemetryRequest.serializer(), request.body)
        StandInResponse.json(buildJsonObject {})
      }
      return protocol
    }
  }
}
