package com.android.studio.ml.backends.local.gemma

import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager

/** The local inference engine that runs the Gemma models: what it has loaded, its health and its devices. */
interface InferenceEngineProvider {
  suspend fun loadedModels(): List<String>

  suspend fun checkHealth(): InferenceEngineHealthStatus

  suspend fun listDevices(): InferenceDevices

  companion object {
    /** The engine of this IDE: llama.cpp's llama-server, run by [LlamaServerManager]. */
    fun llamaServer(manager: () -> LlamaServerManager = { LlamaServerManager.getInstance() }): InferenceEngineProvider =
      object : InferenceEngineProvider {
        override suspend fun loadedModels(): List<String> = manager().listLoadedModels()

        override suspend fun checkHealth(): InferenceEngineHealthStatus = manager().checkHealth()

        override suspend fun listDevices(): InferenceDevices = manager().listDevices()
      }
  }
}
