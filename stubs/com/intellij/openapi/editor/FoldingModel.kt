// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.FoldingModel and FoldRegion: an
// editor's folded ranges. Regions are added and removed only inside runBatchFoldingOperation; a
// region may not overlap another one partly. The stand-in editor keeps them (it draws no folds).
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class FoldRegion(val startOffset: Int, val endOffset: Int, val placeholderText: String) {
  var isExpanded: Boolean = true

  val textRange: TextRange get() = TextRange(startOffset, endOffset)
}

open class FoldingModel {
  private val regions = mutableListOf<FoldRegion>()
  private var inBatch = false

  val allFoldRegions: Array<FoldRegion> get() = synchronized(regions) { regions.toTypedArray() }

  fun runBatchFoldingOperation(operation: Runnable) {
    inBatch = true
    try { operation.run() } finally { inBatch = false }
  }

  fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? {
    check(inBatch) { "Fold regions are changed only in a batch folding operation" }
    synchronized(regions) {
      if (startOffset >= endOffset) return null
      val overlaps = regions.any { startOffset < it.endOffset && it.startOffset < endOffset && !(it.startOffset <= startOffset && endOffset <= it.endOffset) && !(startOffset <= it.startOffset && it.endOffset <= endOffset) }
      if (overlaps || regions.any { it.startOffset == startOffset && it.endOffset == endOffset }) return null
      return FoldRegion(startOffset, endOffset, placeholderText).also { regions.add(it) }
    }
  }

  fun removeFoldRegion(region: FoldRegion) {
    check(inBatch) { "Fold regions are changed only in a batch folding operation" }
    synchronized(regions) { regions.remove(region) }
  }
}
