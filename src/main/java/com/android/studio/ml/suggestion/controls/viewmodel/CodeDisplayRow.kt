package com.android.studio.ml.suggestion.controls.viewmodel

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.diff.fragments.DiffFragment
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** One line of code as shown in a suggestion: its pieces, the changed ones marked. */
data class CodeDisplayRow(val snippets: List<Snippet>) {
  data class Snippet(val text: String, val isChanged: Boolean)
}

/**
 * The lines of [chunk]'s original (removed) code, each split where [wordDiff] marks words of the original as
 * changed. Without a word diff every line is changed as a whole.
 */
fun createHighlightedRowsOriginalLines(
  chunk: AnchoredDiffChunk,
  project: Project,
  file: VirtualFile,
  wordDiff: List<DiffFragment>?,
): List<CodeDisplayRow> {
  val original = chunk.originalContent.removeSuffix("\n")
  if (original.isEmpty()) return emptyList()
  val changed = BooleanArray(original.length) { wordDiff == null }
  wordDiff?.forEach { fragment ->
    for (i in fragment.startOffset1 until minOf(fragment.endOffset1, original.length)) changed[i] = true
  }
  val rows = mutableListOf<CodeDisplayRow>()
  var lineStart = 0
  for (line in original.split('\n')) {
    val snippets = mutableListOf<CodeDisplayRow.Snippet>()
    var start = 0
    while (start < line.length) {
      val flag = changed[lineStart + start]
      var end = start
      while (end < line.length && changed[lineStart + end] == flag) end++
      snippets += CodeDisplayRow.Snippet(line.substring(start, end), flag)
      start = end
    }
    rows += CodeDisplayRow(snippets)
    lineStart += line.length + 1
  }
  return rows
}
