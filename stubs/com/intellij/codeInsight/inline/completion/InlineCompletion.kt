// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletion: the inline
// completion handler of an editor. The stand-in IDE has no inline completion, so no editor has a handler.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor

object InlineCompletion {
  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = null
}

/** An editor's inline completion handler. */
abstract class InlineCompletionHandler {
  abstract fun addEventListener(listener: InlineCompletionEventListener, parentDisposable: Disposable)
}
