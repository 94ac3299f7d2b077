package com.android.studio.ml.designer.compose.preview.agents.prompts

/** The designer agents' prompts, read from the class path (`/prompts/designer/<key>.md`). */
class PromptManager private constructor() {
  /** The prompt [key]; throws when it is not shipped. */
  fun getPrompt(key: String): String {
    val stream = checkNotNull(PromptManager::class.java.getResourceAsStream("/prompts/designer/$key.md")) { "No prompt $key" }
    return stream.bufferedReader().use { it.readText() }.trim()
  }

  companion object {
    private val instance = PromptManager()

    fun getInstance(): PromptManager = instance
  }
}
