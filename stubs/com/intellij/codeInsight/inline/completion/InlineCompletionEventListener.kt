// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionEventListener.
package com.intellij.codeInsight.inline.completion

fun interface InlineCompletionEventListener {
  fun on(event: InlineCompletionEventType)
}
