package com.android.studio.ml.backends.local

/** A local model server (LM Studio, Ollama, or any OpenAI-compatible one such as llama.cpp's). */
interface LocalChatModelApi {
  /** Whether the server answers on its port as this kind of server. */
  suspend fun isRunning(): Boolean

  fun getName(): String

  /** The models the server has. */
  suspend fun models(): List<LocalModel>
}
