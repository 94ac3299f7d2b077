package com.android.studio.ml

/** Usage of the prompt library: its prompts edited, or one used in the chat with [PromptLibraryInvoke.variableCount] variables of the user's own. */
sealed class PromptLibraryEvent {
  class PromptLibraryUpdate : PromptLibraryEvent()

  data class PromptLibraryInvoke(val variableCount: Int) : PromptLibraryEvent()
}
