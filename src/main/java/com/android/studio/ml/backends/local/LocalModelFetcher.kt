package com.android.studio.ml.backends.local

import com.android.studio.ml.backends.local.lmstudio.LmStudioClient
import com.android.studio.ml.backends.local.ollama.OllamaClient
import com.android.studio.ml.backends.local.openai.LocalOpenAiClient
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.util.Optional
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Each call re-detects the backend on this port; nothing is cached between calls.
 */
class LocalModelFetcher(private val port: Int) {

  /**
   * Performs a simple health check against common local backends on the configured port, and
   * returns an API that can call the first running local backend.
   * @return the API of a running local backend, or an empty Optional if none responds
   */
  suspend fun detectBackend(): Optional<LocalChatModelApi> {
    // If the local server does not respond within this time limit the check is considered a
    // failure.
    val detectionTimeout = Duration.ofSeconds(2L)
    // Order matters: the first backend that reports running wins, so the more specific clients are
    // probed before the generic OpenAI-compatible one. Probes run one after another, so with
    // nothing running this takes up to about 6 seconds.
    val apis =
      listOf<(Int) -> LocalChatModelApi>(
        { LmStudioClient.forLocalPort(it, detectionTimeout) },
        { OllamaClient.forLocalPort(it, detectionTimeout) },
        { LocalOpenAiClient.forLocalPort(it, detectionTimeout) },
      )

    for (api in apis) {
      val client = api(port)
      val isRunning =
        try {
          // Outer bound in case isRunning outlasts the client timeout. A timeout counts as not
          // running and probing moves on; other exceptions are not caught here and propagate.
          withTimeout(2.seconds) { client.isRunning() }
        } catch (e: TimeoutCancellationException) {
          Logger.getInstance(LocalModelFetcher::class.java)
            .info("Timeout detecting ${client.getName()} on port $port")
          false
        }
      if (isRunning) {
        Logger.getInstance(LocalModelFetcher::class.java)
          .info("Detected ${client.getName()} on port $port")
        return Optional.of(client)
      }
    }
    return Optional.empty()
  }

  /**
   * Fetches a list of details from all models present on the local server.
   * This in addition to their details, provides a means to check if the local server is in a
   * healthy state.
   * @throws RuntimeException if the local server is not running
   * @return a list of ModelDetails for all models present on the local server
   */
  suspend fun getLocalModelDetails(): List<ModelDetails> =
    detectBackend()
      .getOrNull()
      ?.models()
      ?.map { it.toModelDetails(port) }
      ?: throw RuntimeException(
        "Nothing is running on the specified port. Please check and try again."
      )

  /**
   * Generate a ChatModel based on available models in the local backend that matches the given
   * provider and name.
   * @return a ChatModel for the given provider and name, or null if no such model exists.
   */
  suspend fun getModel(provider: String, name: String): LocalChatModel? =
    getLocalModelDetails()
      .find { it.name == name }
      ?.let { it.toModelConfig(provider) }
      ?.let { LocalChatModel(LocalOpenAiClient.chatApi(port), it.id!!, it) }

  companion object {
    /**
     * For example, port 1234 and model id "llama" give "1234/llama".
     */
    fun combinePortWithModelId(port: Int, modelId: String) = "$port/$modelId"
  }
}
