package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker

/**
 * Marks the lines an agent inserted (the range of [rangeMarker]) in [editor], and within them the words that
 * differ from [original]. This host's editors draw no highlighters, so only the marked ranges are kept.
 */
class InsertedLineHighlighter(
  private val editor: Editor,
  private val rangeMarker: RangeMarker,
  private val original: String,
) : Disposable {
  /** The changed word ranges of the inserted text, relative to the range start, as last updated. */
  var changedWordRanges: List<IntRange> = emptyList()
    private set
  var isInsertionOnly: Boolean = false
    private set

  fun update(wordDiff: List<DiffFragment>?, isInsertionOnly: Boolean) {
    this.isInsertionOnly = isInsertionOnly
    if (wordDiff != null) changedWordRanges = wordDiff.map { it.startOffset2 until it.endOffset2 }
  }

  /** Makes the marks anew (after the color scheme changed). */
  fun recreateAll() = update(null, isInsertionOnly)

  override fun dispose() {
    changedWordRanges = emptyList()
  }
}
