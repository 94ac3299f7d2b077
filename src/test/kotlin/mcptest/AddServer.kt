/*
 * A standalone program that runs an MCP server over standard input and output. It registers one
 * tool, "add", that takes two required integer arguments and replies with their sum as text. It
 * then keeps main running until the session closes.
 */
package mcptest

import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A small MCP server on standard input/output with one tool, `add`, for the tests. */
fun main() = runBlocking {
  // Advertises the tools capability, with list-change notifications turned off.
  val server = Server(Implementation("add-server", "1.0"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools(false))))
  val schema =
    ToolSchema(
      properties =
        buildJsonObject {
          putJsonObject("a") { put("type", "integer"); put("description", "first") }
          putJsonObject("b") { put("type", "integer"); put("description", "second") }
        },
      required = listOf("a", "b"),
    )
  server.addTool(name = "add", description = "Adds two integers", inputSchema = schema) { request ->
    val a = request.arguments!!["a"]!!.jsonPrimitive.int
    val b = request.arguments!!["b"]!!.jsonPrimitive.int
    CallToolResult(content = listOf(TextContent("${a + b}")))
  }
  // runBlocking would return, and the process would exit, once the session is set up; awaiting
  // this deferred, which onClose completes, keeps the server running until the client closes the
  // session.
  val closed = CompletableDeferred<Unit>()
  // System.in and System.out are wrapped as buffered kotlinx.io source and sink for the stdio
  // transport.
  val session = server.createSession(StdioServerTransport(System.`in`.asSource().buffered(), System.out.asSink().buffered()))
  session.onClose { closed.complete(Unit) }
  closed.await()
}
