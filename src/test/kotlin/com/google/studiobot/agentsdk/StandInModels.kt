package com.google.studiobot.agentsdk

import com.android.studio.ml.backends.anthropic.AnthropicModelApi
import com.anthropic.client.okhttp.AnthropicOkHttpClientAsync
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ModelConfig

/** The agent's model as the Anthropic backend reaches the stand-in model server at [baseUrl]. */
fun standInModel(baseUrl: String, inputTokenLimit: Long = 128_000): ModelApi {
  val client by lazy { AnthropicOkHttpClientAsync.builder().apiKey("sk-test").baseUrl(baseUrl).maxRetries(0).build() }
  return AnthropicModelApi(ModelConfig("standin-model", providerClass = "anthropic", inputTokenLimit = inputTokenLimit), "standin-model") { client }
}
