// Stand-in for the local agent harness process: a WebSocket server on 127.0.0.1 that takes the
// harness protocol (antigravity.localharness, JSON text frames) from the IDE. It is no agent: each
// user input is answered by ReplyPlanner; a planned call of a tool the IDE offered is sent to the
// IDE to run, and the answer follows its results. Connections must carry the handshake's key in
// the `x-goog-api-key` header. Its `main` prints the handshake (`{"port":N,"apiKey":"K"}`) and serves
// until killed.
package standin.modelserver

import antigravity.localharness.InitializeConversationEvent
import antigravity.localharness.InputEvent
import antigravity.localharness.OutputEvent
import antigravity.localharness.StepUpdate
import antigravity.localharness.ToolCall
import antigravity.localharness.TrajectoryStateUpdate
import com.google.protobuf.util.JsonFormat
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Accepts connections on a loopback port, one daemon thread each; a connection whose upgrade
 * request lacks the key gets 401, and any other is upgraded and served by its own Session, which
 * keeps that conversation's turns, offered tool names and step counter. Each answer is planned
 * from the whole turn list; when it plans tool calls, the reply waits until every pending call has
 * a response, and those results join the turns as tool turns before planning again.
 */
class AgentHarnessServer(val apiKey: String = UUID.randomUUID().toString()) : AutoCloseable {
  private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

  val port: Int
    get() = server.localPort

  fun start(): AgentHarnessServer {
    thread(isDaemon = true, name = "standin-harness") {
      while (!server.isClosed) {
        val socket = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true, name = "standin-harness-session") { socket.use { serve(it) } }
      }
    }
    return this
  }

  override fun close() = server.close()

  private fun serve(socket: Socket) {
    val input = DataInputStream(socket.getInputStream())
    val output = socket.getOutputStream()
    val headers = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.drop(1)
      .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    if (headers["x-goog-api-key"] != apiKey) {
      output.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".toByteArray())
      return
    }
    val accept = Base64.getEncoder().encodeToString(
      MessageDigest.getInstance("SHA-1").digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
    )
    output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
    output.flush()
    Session(input, output).run()
  }

  private inner class Session(private val input: DataInputStream, private val output: OutputStream) {
    private val printer = JsonFormat.printer().omittingInsignificantWhitespace()
    private val turns = mutableListOf<Turn>()
    private var toolNames = emptyList<String>()
    private var stepIndex = 0
    private val pendingCalls = mutableMapOf<String, String>()
    private val results = mutableListOf<String>()

    fun run() {
      while (true) {
        val text = readText() ?: return
        val json = Json.parseToJsonElement(text).jsonObject
        if ("config" in json) {
          val init = InitializeConversationEvent.newBuilder().apply { mergeJson(json) }.build()
          toolNames = init.config?.tools.orEmpty().map { it.name }
          val cascadeId = init.config?.cascadeId?.ifEmpty { null } ?: "cascade-${UUID.randomUUID()}"
          send(OutputEvent.newBuilder().setInitializeConversationResponse(OutputEvent.InitializeConversationResponse(cascadeId)).build())
          continue
        }
        val event = InputEvent.newBuilder().apply { mergeJson(json) }.build()
        when (event.eventCase) {
          InputEvent.EventCase.COMPLEX_USER_INPUT -> {
            val query = event.complexUserInput!!.parts.mapNotNull { it.text }.joinToString("\n")
            turns += Turn(Role.USER, query)
            step(StepUpdate.Source.SOURCE_USER, query, "")
            answer()
          }
          InputEvent.EventCase.TOOL_RESPONSE -> {
            val response = event.toolResponse!!
            if (pendingCalls.remove(response.id) != null) {
              val message = runCatching { (Json.parseToJsonElement(response.responseJson).jsonObject["message"] as JsonPrimitive).content }.getOrNull()
              results += message ?: response.responseJson
              if (pendingCalls.isEmpty()) {
                results.forEach { turns += Turn(Role.TOOL, it) }
                results.clear()
                answer()
              }
            }
          }
          InputEvent.EventCase.HALT_REQUEST -> idle()
          else -> {}
        }
      }
    }

    private fun answer() {
      val reply = ReplyPlanner.plan(turns, toolNames)
      if (reply.toolCalls.isNotEmpty()) {
        reply.toolCalls.forEach { call ->
          pendingCalls[call.id] = call.name
          send(OutputEvent.newBuilder().setToolCall(ToolCall(call.id, call.name, call.argumentsJson)).build())
        }
        return
      }
      turns += Turn(Role.ASSISTANT, reply.text)
      step(StepUpdate.Source.SOURCE_MODEL, reply.text, reply.thinking)
      idle()
    }

    private fun step(source: StepUpdate.Source, text: String, thinking: String) =
      send(
        OutputEvent.newBuilder()
          .setStepUpdate(
            StepUpdate(stepIndex = stepIndex++, source = source, target = StepUpdate.Target.TARGET_USER, state = StepUpdate.State.STATE_DONE, text = text, thinking = thinking)
          )
          .build()
      )

    private fun idle() =
      send(OutputEvent.newBuilder().setTrajectoryStateUpdate(TrajectoryStateUpdate(TrajectoryStateUpdate.State.STATE_IDLE)).build())

    private fun send(event: OutputEvent) {
      val payload = printer.print(event).toByteArray()
      output.write(0x81)
      when {
        payload.size < 126 -> output.write(payload.size)
        payload.size < 65536 -> { output.write(126); output.write(payload.size shr 8); output.write(payload.size and 0xFF) }
        else -> { output.write(127); for (shift in 56 downTo 0 step 8) output.write(((payload.size.toLong() shr shift) and 0xFF).toInt()) }
      }
      output.write(payload)
      output.flush()
    }

    /** The next text message, or null when the connection closes. */
    private fun readText(): String? {
      while (true) {
        val first = input.read()
        if (first < 0) return null
        val second = input.readUnsignedByte()
        var length = (second and 0x7F).toLong()
        if (length == 126L) length = input.readUnsignedShort().toLong() else if (length == 127L) length = input.readLong()
        val mask = if (second and 0x80 != 0) ByteArray(4).also { input.readFully(it) } else null
        val payload = ByteArray(length.toInt()).also { input.readFully(it) }
        mask?.let { m -> payload.indices.forEach { payload[it] = (payload[it].toInt() xor m[it % 4].toInt()).toByte() } }
        // A close frame is answered with an empty close frame and ends the session; a ping gets a
        // pong with the same payload, and other opcodes are skipped.
        when (first and 0x0F) {
          1 -> return String(payload, Charsets.UTF_8)
          8 -> { output.write(byteArrayOf(0x88.toByte(), 0)); output.flush(); return null }
          9 -> { output.write(0x8A); output.write(payload.size); output.write(payload); output.flush() }
        }
      }
    }
  }

  private fun readLine(input: DataInputStream): String? {
    val line = StringBuilder()
    while (true) {
      val c = input.read()
      if (c < 0) return if (line.isEmpty()) null else line.toString()
      if (c == '\n'.code) return line.toString().trimEnd('\r')
      line.append(c.toChar())
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val server = AgentHarnessServer().start()
      println("{\"port\":${server.port},\"apiKey\":\"${server.apiKey}\"}")
      System.out.flush()
      Thread.currentThread().join()
    }
  }
}
