// Stand-in for gRPC's io.grpc.ManagedChannel: the connection to a server at a target (host:port).
// No gRPC here: a call is an HTTP POST of the request's JSON form to `http://TARGET/SERVICE/METHOD`,
// with the headers the channel's interceptors add, made by the ktor client; the answer is the
// response's JSON form, or, for a server stream, one JSON form per line as they come.
package io.grpc

import com.google.protobuf.MessageOrBuilder
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class ManagedChannel internal constructor(private val target: String, private val interceptors: List<ClientInterceptor>) {
  private val client = HttpClient(CIO) { engine { requestTimeout = 0 } }
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Calls [method] (`Service/Method`) with [request] and waits for its answer. */
  fun unaryCall(method: String, request: MessageOrBuilder): JsonObject = runBlocking {
    val response = client.post(url(method)) { prepare(request) }
    val text = response.bodyAsText()
    check(response.status.isSuccess()) { "$method failed: ${response.status} $text" }
    Json.parseToJsonElement(text.ifBlank { "{}" }).jsonObject
  }

  /**
   * Calls [method] and hands each message of its answer stream to [onNext], then [onEnd] (with the failure, if any).
   * Cancelling the context current at the call ends the stream.
   */
  fun serverStreamingCall(method: String, request: MessageOrBuilder, onNext: (JsonObject) -> Unit, onEnd: (Throwable?) -> Unit) {
    val context = Context.current()
    val call = scope.launch {
      val failure = runCatching {
        client.preparePost(url(method)) { prepare(request) }.execute { response: HttpResponse ->
          check(response.status.isSuccess()) { "$method failed: ${response.status}" }
          val body = response.bodyAsChannel()
          while (true) {
            val line = body.readUTF8Line() ?: break
            if (line.isNotBlank()) onNext(Json.parseToJsonElement(line).jsonObject)
          }
        }
      }.exceptionOrNull()
      onEnd(failure)
    }
    context.whenCancelled { call.cancel() }
  }

  fun shutdown(): ManagedChannel {
    scope.cancel()
    client.close()
    return this
  }

  private fun url(method: String) = "http://$target/$method"

  private fun HttpRequestBuilder.prepare(request: MessageOrBuilder) {
    interceptors.forEach { interceptor -> interceptor.headers().forEach { (name, value) -> header(name, value) } }
    setBody(TextContent(request.toJson().toString(), ContentType.Application.Json))
  }
}
