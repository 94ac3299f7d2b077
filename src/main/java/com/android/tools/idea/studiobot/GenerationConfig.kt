package com.android.tools.idea.studiobot

/** Options of one model request. Null values leave the model's default in place. */
data class GenerationConfig(
  val temperature: Float? = null,
  val maxOutputTokens: Int? = null,
  val stopSequences: List<String> = emptyList(),
  val candidateCount: Int = 1,
  val enableWebSearch: Boolean? = null,
  val useCase: UseCase? = null,
  val thinkingConfig: ThinkingConfig? = null,
  /** Whether the response is streamed in chunks. */
  val streaming: Boolean = true,
) {
  companion object {
    /** The configuration of agent requests. */
    fun defaultForAgent(): GenerationConfig = GenerationConfig(useCase = UseCase.AGENT_MODE)
  }
}
