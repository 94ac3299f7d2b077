// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionEventType: what
// happened to an inline completion.
package com.intellij.codeInsight.inline.completion

sealed interface InlineCompletionEventType {
  /** A completion was shown. */
  data class Show(val text: String) : InlineCompletionEventType

  /** The shown completion was hidden. */
  object Hide : InlineCompletionEventType
}
