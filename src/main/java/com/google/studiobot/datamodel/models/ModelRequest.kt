package com.google.studiobot.datamodel.models

/** One request to a model: system prompt, offered tools, the turns so far and the config. */
data class ModelRequest(
  val systemPrompt: String,
  val tools: List<ToolFunction>,
  val messages: List<ChatMessage>,
  val generationConfig: GenerationConfig,
) {
  companion object {
    /** A request without tools whose turns are the history followed by the current user turns. */
    operator fun invoke(
      systemPrompt: String,
      chatHistoryMessages: List<ChatMessage>,
      currentUserMessages: List<ChatMessage>,
      generationConfig: GenerationConfig,
    ): ModelRequest = ModelRequest(systemPrompt, emptyList(), chatHistoryMessages + currentUserMessages, generationConfig)
  }
}
