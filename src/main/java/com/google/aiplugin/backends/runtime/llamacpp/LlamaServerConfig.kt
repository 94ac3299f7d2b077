package com.google.aiplugin.backends.runtime.llamacpp

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/**
 * Where llama-server is and how it is started. Each value is a setting (a system property of its
 * name) with a default: the binary from the IDE's system folder, port 8090, a 32k context on the CPU.
 */
object LlamaServerConfig {
  const val SERVER_PATH_PROPERTY = "llama.server.path"
  const val MODEL_PATH_PROPERTY = "llama.server.model"
  const val PORT_PROPERTY = "llama.server.port"
  const val CONTEXT_SIZE_PROPERTY = "llama.server.contextSize"
  const val GPU_LAYERS_PROPERTY = "llama.server.gpuLayers"
  const val VERBOSE_PROPERTY = "llama.server.verbose"
  const val HOST_PROPERTY = "llama.server.host"

  /** The llama-server binary: the setting, else the one in the IDE's system folder if it is there. */
  val effectiveServerPath: Path?
    get() =
      System.getProperty(SERVER_PATH_PROPERTY)?.let { Path.of(it) }
        ?: PathManager.getSystemDir().resolve("llama.cpp").resolve("llama-server").takeIf { Files.exists(it) }

  /** A model file that replaces the one the caller asks for, if set. */
  val effectiveModelPath: Path?
    get() = System.getProperty(MODEL_PATH_PROPERTY)?.let { Path.of(it) }

  val effectivePort: Int
    get() = Integer.getInteger(PORT_PROPERTY, 8090)

  val effectiveContextSize: Int
    get() = Integer.getInteger(CONTEXT_SIZE_PROPERTY, 32768)

  val effectiveGpuLayers: Int
    get() = Integer.getInteger(GPU_LAYERS_PROPERTY, 0)

  val effectiveVerbose: Boolean
    get() = java.lang.Boolean.getBoolean(VERBOSE_PROPERTY)

  /** The server's base URL on this machine. */
  fun getEffectiveEndpoint(): String = "http://${System.getProperty(HOST_PROPERTY, "127.0.0.1")}:$effectivePort"
}
