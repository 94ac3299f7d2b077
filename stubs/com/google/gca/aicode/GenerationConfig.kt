// Stand-in for the code-assist server protocol's com.google.gca.aicode.GenerationConfig message and its builder `generationConfig { }`: a plain
// message class with its JSON form (kotlinx-serialization).
@file:JvmName("GenerationConfigBuilder")

package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class GenerationConfig {
  var candidateCount: Int = 1
  var maxOutputTokens: Int? = null
  var temperature: Float? = null
  val stopSequences: MutableList<String> = mutableListOf()
  var thinkingConfig: ThinkingConfig? = null

  @Serializable
  class ThinkingConfig {
    var includeThoughts: Boolean? = null
    var thinkingBudget: Int? = null
  }
}

fun generationConfig(block: GenerationConfig.() -> Unit): GenerationConfig = GenerationConfig().apply(block)
