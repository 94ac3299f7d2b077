// Stand-in for the language server process the agent SDK talks to: an HTTP server on 127.0.0.1 that
// takes the language server's calls (their JSON forms, POSTed to `/SERVICE/METHOD`, see the stand-in
// io.grpc.ManagedChannel) from clients carrying its CSRF token in `x-csrf-token`. It is no agent:
// each user message is answered by ReplyPlanner with the server's own tools, `view_file`
// {"absolutePath": P} (a file outside the workspace waits for the user's permission) and `finish`
// {...} (a FINISH step whose output is the call's JSON); a conversation's state is streamed as the
// fields that changed, one JSON line per update. Its `main` prints `{"port":N,"csrfToken":"T"}` and
// serves the current folder as the workspace until killed.
package standin.modelserver

import antigravity.localharness.harnessJson
import com.exafunction.codeium.cortex.CascadeRunStatus
import com.exafunction.codeium.cortex.CascadeUserInteraction
import com.exafunction.codeium.cortex.CortexStepStatus
import com.exafunction.codeium.cortex.CortexStepType
import com.exafunction.codeium.cortex.FilePermissionInteractionSpec
import com.exafunction.codeium.jetskicortex.CascadeState
import com.exafunction.reactivecomponent.StreamReactiveUpdatesResponse
import com.google.geminicoder.Step
import com.google.geminicoder.Trajectory
import com.google.jetski.language_server.GetCascadeTrajectoryResponse
import com.google.jetski.language_server.SendUserCascadeMessageRequest
import com.google.protobuf.MessageOrBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class LanguageServer(workspace: Path, val csrfToken: String = UUID.randomUUID().toString()) : AutoCloseable {
  private val workspace = workspace.toAbsolutePath().normalize()
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-languageserver").apply { isDaemon = true } }
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val cascades = ConcurrentHashMap<String, Cascade>()

  val port: Int
    get() = http.address.port

  fun start(): LanguageServer {
    http.createContext("/") { exchange -> exchange.use { handle(it) } }
    http.executor = pool
    http.start()
    return this
  }

  override fun close() {
    http.stop(0)
    pool.shutdownNow()
  }

  private fun handle(exchange: HttpExchange) {
    if (exchange.requestHeaders.getFirst(CSRF_HEADER) != csrfToken) return exchange.sendResponseHeaders(401, -1)
    val body = Json.parseToJsonElement(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }).jsonObject
    val cascade = cascades.computeIfAbsent(((body["cascadeId"] ?: body["id"]) as? JsonPrimitive)?.content.orEmpty()) { Cascade(it) }
    when (exchange.requestURI.path.substringAfterLast('/')) {
      "SendUserCascadeMessage" -> cascade.send(harnessJson.decodeFromJsonElement(SendUserCascadeMessageRequest.serializer(), body))
      "GetCascadeTrajectory" -> return reply(exchange, GetCascadeTrajectoryResponse(cascade.state().trajectory))
      "HandleCascadeUserInteraction" ->
        cascade.interact(harnessJson.decodeFromJsonElement(CascadeUserInteraction.serializer(), body["interaction"] ?: JsonObject(emptyMap())))
      "CancelCascadeInvocation" -> cascade.cancel()
      "StreamReactiveUpdates" -> return cascade.stream(exchange)
      else -> return exchange.sendResponseHeaders(404, -1)
    }
    reply(exchange, null)
  }

  private fun reply(exchange: HttpExchange, message: MessageOrBuilder?) {
    val bytes = (message?.toJson()?.toString() ?: "{}").toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private inner class Cascade(private val id: String) {
    private val steps = mutableListOf<Step>()
    private val turns = mutableListOf<Turn>()
    private var running = false
    /** Steps waiting for the user's permission, and the results of this turn's tool calls so far. */
    private val waiting = mutableSetOf<Int>()
    private val results = mutableListOf<String>()
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<CascadeState>>()

    fun state(): CascadeState =
      synchronized(this) {
        CascadeState(Trajectory(id, steps.toList()), if (running) CascadeRunStatus.CASCADE_RUN_STATUS_RUNNING else CascadeRunStatus.CASCADE_RUN_STATUS_IDLE)
      }

    /** Adds the user's message; a blocking call returns once the run is idle or waits for the user. */
    fun send(request: SendUserCascadeMessageRequest) {
      synchronized(this) {
        val items = request.items
        if (items.isNotEmpty()) {
          steps += Step(CortexStepType.CORTEX_STEP_TYPE_USER_INPUT, CortexStepStatus.CORTEX_STEP_STATUS_DONE, userInputValue = Step.UserInput(items))
          turns += Turn(Role.USER, items.joinToString("\n") { it.text })
        }
        running = true
        publish()
        if (request.blocking) plan()
      }
      if (!request.blocking) pool.execute { synchronized(this) { plan() } }
    }

    /** The user's answer to a waiting step: an allowed file is read, a refused one is not. */
    fun interact(interaction: CascadeUserInteraction) =
      synchronized(this) {
        val index = interaction.stepIndex
        if (!waiting.remove(index)) return@synchronized
        val path = steps[index].viewFile.absolutePath
        val allowed = interaction.filePermission?.allow == true
        val content = if (allowed) read(path) else "Permission to read $path was refused."
        steps[index] = steps[index].copy(status = CortexStepStatus.CORTEX_STEP_STATUS_DONE, viewFileValue = Step.ViewFile(path, if (allowed) content else ""))
        results += content
        publish()
        if (waiting.isEmpty()) answerResults()
      }

    fun cancel() =
      synchronized(this) {
        waiting.forEach { steps[it] = steps[it].copy(status = CortexStepStatus.CORTEX_STEP_STATUS_CANCELED) }
        waiting.clear()
        results.clear()
        running = false
        publish()
      }

    /** Runs the planner on the conversation; its tool calls are run here, its text is the answer. */
    private fun plan() {
      if (!running) return
      val reply = ReplyPlanner.plan(turns, TOOLS)
      if (reply.toolCalls.isEmpty()) {
        steps += Step(CortexStepType.CORTEX_STEP_TYPE_PLANNER_RESPONSE, CortexStepStatus.CORTEX_STEP_STATUS_DONE, plannerResponseValue = Step.PlannerResponse(reply.text, reply.thinking))
        turns += Turn(Role.ASSISTANT, reply.text)
        return end()
      }
      var finished = false
      for (call in reply.toolCalls) {
        if (call.name == "finish") {
          steps += Step(CortexStepType.CORTEX_STEP_TYPE_FINISH, CortexStepStatus.CORTEX_STEP_STATUS_DONE, finishValue = Step.Finish(call.argumentsJson))
          turns += Turn(Role.ASSISTANT, call.argumentsJson)
          finished = true
          continue
        }
        val path = (call.arguments["absolutePath"] as? JsonPrimitive)?.content.orEmpty()
        if (Path.of(path).toAbsolutePath().normalize().startsWith(workspace)) {
          val content = read(path)
          steps += Step(CortexStepType.CORTEX_STEP_TYPE_VIEW_FILE, CortexStepStatus.CORTEX_STEP_STATUS_DONE, viewFileValue = Step.ViewFile(path, content))
          results += content
        } else {
          waiting += steps.size
          steps += Step(CortexStepType.CORTEX_STEP_TYPE_VIEW_FILE, CortexStepStatus.CORTEX_STEP_STATUS_WAITING, viewFileValue = Step.ViewFile(path, filePermissionRequest = FilePermissionInteractionSpec(path)))
        }
      }
      when {
        finished -> { waiting.clear(); results.clear(); end() }
        waiting.isNotEmpty() -> publish()
        else -> answerResults()
      }
    }

    private fun answerResults() {
      results.forEach { turns += Turn(Role.TOOL, it) }
      results.clear()
      plan()
    }

    private fun end() {
      running = false
      publish()
    }

    private fun read(path: String): String = runCatching { Files.readString(Path.of(path)).take(MAX_CONTENT) }.getOrElse { "Could not read $path: ${it.message}" }

    private fun publish() {
      val state = state()
      subscribers.forEach { it.put(state) }
    }

    /** Streams the state: all its fields first, then the fields each update changed, one JSON line each. */
    fun stream(exchange: HttpExchange) {
      val queue = LinkedBlockingQueue<CascadeState>()
      synchronized(this) {
        queue.put(state())
        subscribers += queue
      }
      exchange.responseHeaders.add("Content-Type", "application/x-ndjson")
      exchange.sendResponseHeaders(200, 0)
      var last = JsonObject(emptyMap())
      var version = 0L
      try {
        while (true) {
          val json = queue.take().toJson().jsonObject
          val diff = JsonObject(json.filter { (key, value) -> last[key] != value })
          last = json
          if (diff.isEmpty()) continue
          exchange.responseBody.write((StreamReactiveUpdatesResponse(++version, diff).toJson().toString() + "\n").toByteArray())
          exchange.responseBody.flush()
        }
      } catch (_: IOException) {
      } catch (_: InterruptedException) {
      } finally {
        subscribers -= queue
      }
    }
  }

  companion object {
    const val CSRF_HEADER = "x-csrf-token"
    private val TOOLS = listOf("view_file", "finish")
    private const val MAX_CONTENT = 20_000

    @JvmStatic
    fun main(args: Array<String>) {
      val server = LanguageServer(Path.of("")).start()
      println("{\"port\":${server.port},\"csrfToken\":\"${server.csrfToken}\"}")
      System.out.flush()
      Thread.currentThread().join()
    }
  }
}
