/*
 * Options for a model reply, with a default for the agent that asks for thoughts.
 */
package com.google.studiobot.datamodel.models

/** How a model should generate its reply. */
data class GenerationConfig(
  val streaming: Boolean = true,
  val responseMimeType: Boolean? = null,
  val thinkingConfig: ThinkingConfig? = null,
  val enableWebSearch: Boolean = false,
) {
  companion object {
    /**
     * Only includeThoughts is set; budget and level stay null and streaming stays on.
     */
    fun defaultForAgent(): GenerationConfig =
      GenerationConfig(thinkingConfig = ThinkingConfig(includeThoughts = true))
  }
}

data class ThinkingConfig(
  val includeThoughts: Boolean? = null,
  val thinkingBudget: Int? = null,
  val thinkingLevel: ThinkingLevel? = null,
)

enum class ThinkingLevel {
  LOW,
  MEDIUM,
  HIGH,
}
