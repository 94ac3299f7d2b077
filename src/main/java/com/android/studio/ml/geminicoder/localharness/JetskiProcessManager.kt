package com.android.studio.ml.geminicoder.localharness

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The local agent harness process: started on first use from the executable a setting names
 * (`jetski.harness.path`), which prints its handshake (port and key) on its first line; or, when
 * the settings name a running harness (`jetski.harness.port`, `jetski.harness.apiKey`), that one.
 * The client talks to it over WebSocket.
 */
@Service(Service.Level.APP)
class JetskiProcessManager : Disposable {
  /** Where the harness listens on this machine, and the key its connections must carry. */
  data class HandshakeResult(val port: Int, val apiKey: String)

  private val logger = Logger.getInstance(JetskiProcessManager::class.java)
  private var process: Process? = null

  val client: HttpClient = HttpClient(CIO) { install(WebSockets) }

  /** The handshake with the harness, starting it if needed; null when there is no harness to start or it failed. */
  val handshakeResult: HandshakeResult? by lazy { handshake() }

  private fun handshake(): HandshakeResult? {
    val port = Integer.getInteger(PORT_PROPERTY)
    if (port != null) return HandshakeResult(port, System.getProperty(API_KEY_PROPERTY, ""))
    val path = System.getProperty(PATH_PROPERTY) ?: return null
    return try {
      val started = ProcessBuilder(path).redirectError(ProcessBuilder.Redirect.DISCARD).start()
      process = started
      val line = started.inputStream.bufferedReader().readLine() ?: error("The harness ended without a handshake")
      val json = Json.parseToJsonElement(line).jsonObject
      HandshakeResult(json.getValue("port").jsonPrimitive.int, json.getValue("apiKey").jsonPrimitive.content)
    } catch (e: Exception) {
      logger.warn("Could not start the local agent harness at $path", e)
      null
    }
  }

  override fun dispose() {
    client.close()
    process?.let { p ->
      p.destroy()
      if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
    }
  }

  companion object {
    const val PATH_PROPERTY = "jetski.harness.path"
    const val PORT_PROPERTY = "jetski.harness.port"
    const val API_KEY_PROPERTY = "jetski.harness.apiKey"

    @JvmStatic fun getInstance(): JetskiProcessManager = service()
  }
}
