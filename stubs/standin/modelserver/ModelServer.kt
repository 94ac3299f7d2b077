// Stand-in for the model servers the plug-in talks to (OpenAI-compatible and Anthropic endpoints,
// llama.cpp's llama-server, and, through addRoute, the first-party, code-assist and agent-harness
// servers). It is no model: each protocol turns its request into turns and asks ReplyPlanner.
package standin.modelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** One HTTP request as a route handler sees it. Header names are lower case. */
class StandInRequest(
  val method: String,
  val path: String,
  val query: String?,
  val headers: Map<String, List<String>>,
  val body: String,
) {
  fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

  /** The body as a JSON object (an empty object for an empty body). */
  fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
}

/**
 * A route's answer. With [chunks] set, the body is streamed: each chunk is written and flushed
 * on its own (server-sent events); otherwise [body] is sent whole.
 */
class StandInResponse(
  val status: Int = 200,
  val contentType: String = "application/json",
  val body: String = "",
  val chunks: List<String>? = null,
  val headers: Map<String, String> = emptyMap(),
) {
  companion object {
    fun json(json: JsonElement, status: Int = 200) = StandInResponse(status, body = json.toString())

    /** Server-sent events; each element is one whole event ("event: x\ndata: {...}\n\n"). */
    fun sse(events: List<String>) = StandInResponse(contentType = "text/event-stream", chunks = events)

    fun error(status: Int, message: String) =
      json(buildJsonObject { put("error", buildJsonObject { put("message", message); put("type", "invalid_request_error") }) }, status)
  }
}

class ModelServer(port: Int = Integer.getInteger(PORT_PROPERTY, 0)) : AutoCloseable {
  private val requestedPort = port
  private val routes = java.util.concurrent.ConcurrentHashMap<String, (StandInRequest) -> StandInResponse>()
  private var server: HttpServer? = null
  private var executor: ExecutorService? = null

  /** The model ids the model lists name; setting `standin.modelserver.models` (comma separated). */
  val modelIds: MutableList<String> =
    System.getProperty(MODELS_PROPERTY, DEFAULT_MODEL).split(',').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()

  val port: Int
    get() = server?.address?.port ?: requestedPort

  val baseUrl: String
    get() = "http://127.0.0.1:$port"

  init {
    addRoute("GET", "/health") { StandInResponse.json(buildJsonObject { put("status", "ok") }) }
    addRoute("GET", "/v1/models") { request -> modelList(request) }
    OpenAiChatProtocol.install(this)
    OpenAiResponsesProtocol.install(this)
    AnthropicProtocol.install(this)
    CodeAssistAccountProtocol.install(this, CodeAssistProtocol.install(this))
    GeminiImageProtocol.install(this)
  }

  /** The first-party protocol (its routes and the client events it received). */
  val aida: AidaProtocol = AidaProtocol.install(this)

  /**
   * Adds (or replaces) the handler for [method] and [path]. A request for a path without the
   * `/v1` prefix also reaches a route registered with it, as clients differ in their base URLs.
   */
  fun addRoute(method: String, path: String, handler: (StandInRequest) -> StandInResponse) {
    routes["${method.uppercase()} $path"] = handler
  }

  /** The handler for [method] and [path], for a test to wrap it. */
  fun routeOf(method: String, path: String): ((StandInRequest) -> StandInResponse)? = routes["${method.uppercase()} $path"]

  fun start(): ModelServer {
    check(server == null) { "already started" }
    val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-modelserver").apply { isDaemon = true } }
    val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
    http.createContext("/") { exchange -> handle(exchange) }
    http.executor = pool
    http.start()
    executor = pool
    server = http
    return this
  }

  override fun close() {
    server?.stop(0)
    executor?.shutdownNow()
    server = null
    executor = null
  }

  /** The model list in Anthropic's shape when the client sends `anthropic-version`, else OpenAI's. */
  private fun modelList(request: StandInRequest): StandInResponse =
    if (request.header("anthropic-version") != null) AnthropicProtocol.modelList(modelIds) else OpenAiChatProtocol.modelList(modelIds)

  private fun handle(exchange: HttpExchange) {
    exchange.use {
      val method = exchange.requestMethod.uppercase()
      val path = exchange.requestURI.path.trimEnd('/').ifEmpty { "/" }
      val handler = routes["$method $path"] ?: routes["$method /v1$path"]
      val response =
        try {
          val request =
            StandInRequest(
              method,
              path,
              exchange.requestURI.rawQuery,
              exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v },
              exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
          handler?.invoke(request) ?: StandInResponse.error(404, "No route for $method $path")
        } catch (e: Exception) {
          StandInResponse.error(400, e.message ?: e.toString())
        }
      exchange.responseHeaders.add("Content-Type", response.contentType)
      response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
      val chunks = response.chunks
      if (chunks == null) {
        val bytes = response.body.toByteArray()
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
      } else {
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(response.status, 0)
        for (chunk in chunks) {
          exchange.responseBody.write(chunk.toByteArray())
          exchange.responseBody.flush()
        }
      }
    }
  }

  companion object {
    const val PORT_PROPERTY = "standin.modelserver.port"
    const val MODELS_PROPERTY = "standin.modelserver.models"
    const val DEFAULT_MODEL = "standin-model"

    /**
     * Runs the server as its own process until it is killed. Takes `--port N` (else the port
     * setting) and, as llama-server does, `-m FILE`, whose path becomes the listed model; other
     * llama-server flags are read past.
     */
    @JvmStatic
    fun main(args: Array<String>) {
      var port = Integer.getInteger(PORT_PROPERTY, 0)
      var model: String? = null
      var i = 0
      while (i < args.size) {
        when (args[i]) {
          "--port" -> port = args.getOrNull(++i)?.toIntOrNull() ?: port
          "-m", "--model" -> model = args.getOrNull(++i)
        }
        i++
      }
      val server = ModelServer(port)
      if (model != null) {
        server.modelIds.clear()
        server.modelIds += model
      }
      server.start()
      println("Stand-in model server listening on ${server.baseUrl}")
      Thread.currentThread().join()
    }
  }
}
