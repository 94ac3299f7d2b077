package com.android.studio.ml.suggestion.controls

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

/** Keeps code that a suggestion points at unfolded. */
object CodeFolder {
  /**
   * Unfolds the fold regions of [editor] that hide part of [range]. The editors of this host fold nothing,
   * so there is nothing to unfold.
   */
  fun ensureExpanded(editor: Editor, range: TextRange) {}
}
