package com.google.aiplugin.mcp.config

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** Plain HTTP requests to MCP servers, telling a server that wants OAuth by its 401 answer. */
class McpHttpClient(private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
  /** The server answered 401; [resourceMetadataUri] is where its OAuth metadata is, if it said. */
  class AuthorizationException(val resourceMetadataUri: String?) : Exception("Authorization required")

  fun get(url: String): String = send(HttpRequest.newBuilder(URI(url)).header("Accept", "text/event-stream, application/json").GET())

  fun post(url: String, body: String): String =
    send(
      HttpRequest.newBuilder(URI(url))
        .header("Content-Type", "application/json")
        .header("Accept", "application/json, text/event-stream")
        .POST(HttpRequest.BodyPublishers.ofString(body))
    )

  private fun send(builder: HttpRequest.Builder): String {
    // An SSE endpoint keeps the stream open, so only the headers and the first bytes are waited for.
    val response = client.send(builder.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofInputStream())
    if (response.statusCode() == 401) {
      val header = response.headers().firstValue("WWW-Authenticate").orElse("")
      response.body().close()
      throw AuthorizationException(Regex("resource_metadata=\"([^\"]+)\"").find(header)?.groupValues?.get(1))
    }
    val isStream = response.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream")
    return response.body().use { if (isStream) readFirstEvent(it) else String(it.readNBytes(64 * 1024)) }
  }

  private fun readFirstEvent(input: java.io.InputStream): String {
    val out = java.io.ByteArrayOutputStream()
    val buf = ByteArray(8 * 1024)
    while (out.size() < 64 * 1024) {
      val n = input.read(buf, 0, minOf(buf.size, 64 * 1024 - out.size()))
      if (n < 0) break
      out.write(buf, 0, n)
      val text = String(out.toByteArray())
      if (text.contains("\n\n") || text.contains("\r\n\r\n")) break
    }
    return String(out.toByteArray())
  }

  companion object {
    val instance: McpHttpClient by lazy { McpHttpClient() }
  }
}
