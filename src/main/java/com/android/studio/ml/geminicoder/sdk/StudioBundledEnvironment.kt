package com.android.studio.ml.geminicoder.sdk

import java.lang.ProcessBuilder.Redirect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The IDE's bundled language server: started on request, it runs as long as [coroutineScope]. */
class StudioBundledEnvironment(val coroutineScope: CoroutineScope) {
  /** Starts the binary, which prints its handshake (`{"port":N,"csrfToken":"T"}`) first, and returns where it listens. */
  fun start(config: LanguageServerCreationConfig): LanguageServerConnectionConfig {
    val path = config.binaryPath ?: error("No bundled language server: ${LanguageServerCreationConfig.BINARY_PATH_PROPERTY} is not set")
    val process = ProcessBuilder(path).redirectError(Redirect.DISCARD).start()
    coroutineScope.coroutineContext[Job]?.invokeOnCompletion { process.destroy() }
    val handshake = process.inputStream.bufferedReader().readLine() ?: error("The language server at $path ended without a handshake")
    val json = Json.parseToJsonElement(handshake).jsonObject
    val address = "127.0.0.1:${json.getValue("port").jsonPrimitive.int}"
    return LanguageServerConnectionConfig(address, address, json.getValue("csrfToken").jsonPrimitive.content)
  }
}
