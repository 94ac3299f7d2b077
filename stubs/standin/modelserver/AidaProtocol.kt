// Stand-in for the first-party model server's API, added to the stand-in model server:
// POST /v1/aida:doConversation answers a DoConversationRequest (JSON) with server-sent DoConversationResponse
// pieces; POST /v1/aida:generateCode answers a GenerateCodeRequest with a GenerateCodeResponse; POST
// /v1/aida:registerClientEvent takes client events (feedback, interactions, impressions). Replies come from
// ReplyPlanner.
package standin.modelserver

import aida.com.google.protobuf.GeneratedMessageV3
import aida.com.google.protobuf.Struct
import com.google.labs.aida.proto.DoConversationRequest
import com.google.labs.aida.proto.DoConversationResponse
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.GenerateCodeRequest
import com.google.labs.aida.proto.GenerateCodeResponse
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.google.x.pitchfork.aida.v1.Content
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.buildJsonObject

/**
 * Decodes each POST body into turns (preamble as SYSTEM, facts and context files as CONTEXT, model
 * messages as ASSISTANT, function responses as TOOL, other messages as USER) and asks ReplyPlanner
 * for the answer. Conversations are answered as server-sent explanation pieces followed by one
 * piece per function call; code generation is answered with one sample. Each answer gets a new
 * "aida-N" id, which is appended to answerIds. Client events are stored in clientEvents.
 */
class AidaProtocol private constructor() {
  private val json = GeneratedMessageV3.JSON
  private val ids = AtomicInteger()

  /** The client events the server was sent. */
  val clientEvents: MutableList<RegisterClientEventRequest> = CopyOnWriteArrayList()

  /** The ids of the answers given, in order (client events name them). */
  val answerIds: MutableList<String> = CopyOnWriteArrayList()

  private fun converse(request: StandInRequest): StandInResponse {
    val body = json.decodeFromString(DoConversationRequest.serializer(), request.body)
    val turns = buildList {
      body.preamble?.let { add(Turn(Role.SYSTEM, it)) }
      body.facts.forEach { add(Turn(Role.CONTEXT, it.context)) }
      (body.historicalContexts + listOfNotNull(body.currentMessage)).forEach { content -> addAll(turns(content, Role.USER)) }
    }
    val reply = ReplyPlanner.plan(turns, body.functionDeclarations.map { it.name })
    val id = nextId()
    val pieces = buildList {
      OpenAiChatProtocol.pieces(reply.text).forEach { piece -> add(DoConversationResponse().apply { explanation = piece; metadata.rpcGlobalId = id }) }
      reply.toolCalls.forEach { call ->
        add(DoConversationResponse().apply {
          functionCalls += FunctionCall.newBuilder().setName(call.name).setArgs(Struct(call.arguments)).build()
          metadata.rpcGlobalId = id
        })
      }
    }
    return StandInResponse.sse(pieces.map { "data: ${json.encodeToString(DoConversationResponse.serializer(), it)}\n\n" })
  }

  private fun generateCode(request: StandInRequest): StandInResponse {
    val body = json.decodeFromString(GenerateCodeRequest.serializer(), request.body)
    val turns = buildList {
      body.historicalContexts.forEach { addAll(turns(it, Role.USER)) }
      body.contextFiles.forEach { file ->
        add(Turn(Role.CONTEXT, listOfNotNull(file.selectedContent, file.fullContent).firstOrNull().orEmpty(), listOf(file.path)))
      }
      body.prompt?.let { add(Turn(Role.USER, it)) }
      body.currentMessage?.let { addAll(turns(it, Role.USER)) }
    }
    val reply = ReplyPlanner.plan(turns, emptyList())
    val response = GenerateCodeResponse().apply {
      samples += GenerateCodeResponse.Sample(reply.text)
      metadata.rpcGlobalId = nextId()
    }
    return StandInResponse(body = json.encodeToString(GenerateCodeResponse.serializer(), response))
  }

  private fun turns(content: Content, default: Role): List<Turn> {
    val responses = content.parts.mapNotNull { it.functionResponse }
    if (responses.isNotEmpty()) return responses.map { Turn(Role.TOOL, it.response.json().toString()) }
    val role = if (content.role == Content.Role.MODEL) Role.ASSISTANT else default
    return listOf(Turn(role, content.parts.mapNotNull { it.text }.joinToString("\n")))
  }

  private fun nextId() = "aida-${ids.incrementAndGet()}".also { answerIds += it }

  companion object {
    const val CONVERSATION_PATH = "/v1/aida:doConversation"
    const val GENERATE_CODE_PATH = "/v1/aida:generateCode"
    const val EVENT_PATH = "/v1/aida:registerClientEvent"

    /** Adds the first-party routes to [server]. */
    fun install(server: ModelServer): AidaProtocol {
      val protocol = AidaProtocol()
      server.addRoute("POST", CONVERSATION_PATH) { protocol.converse(it) }
      server.addRoute("POST", GENERATE_CODE_PATH) { protocol.generateCode(it) }
      server.addRoute("POST", EVENT_PATH) { request ->
        protocol.clientEvents += protocol.json.decodeFromString(RegisterClientEventRequest.serializer(), request.body)
        StandInResponse.json(buildJsonObject {})
      }
      return protocol
    }
  }
}
