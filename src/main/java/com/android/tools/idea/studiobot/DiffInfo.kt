package com.android.tools.idea.studiobot

import com.android.tools.idea.studiobot.util.Diffs
import com.intellij.openapi.editor.Document
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A change of one file: its text [before] and [after] (null when the file did not / does not
 * exist), the unified diff between them, and the counts of added ([plus]) and removed ([minus])
 * lines.
 */
@Serializable
data class DiffInfo(
  val before: String?,
  val after: String?,
  val diffString: String?,
  val plus: Int?,
  val minus: Int?,
) {
  /** The hunks of [diffString]. */
  @Transient
  val chunks: List<DiffChunk> = diffString?.let { DiffChunk.parse(it) } ?: emptyList()
}

/** Computes the [DiffInfo] from [before] to [after]; null stands for a missing file. */
fun getDiffInfo(before: String?, after: String?): DiffInfo {
  // An empty text has no lines (not one empty line).
  val oldLines = before?.takeIf { it.isNotEmpty() }?.lines()?.let { if (before.endsWith("\n")) it.dropLast(1) else it } ?: emptyList()
  val newLines = after?.takeIf { it.isNotEmpty() }?.lines()?.let { if (after.endsWith("\n")) it.dropLast(1) else it } ?: emptyList()
  val diff = Diffs.unifiedDiff(oldLines, newLines)
  val chunks = DiffChunk.parse(diff)
  return DiffInfo(
    before = before,
    after = after,
    diffString = diff,
    plus = chunks.sumOf { chunk -> chunk.lines.count { it.type == LineType.ADDED } },
    minus = chunks.sumOf { chunk -> chunk.lines.count { it.type == LineType.REMOVED } },
  )
}

/**
 * Changes the text of [document] to [newText] by replacing only the part that differs, so
 * markers and carets outside it stay. Call it inside a write command.
 */
fun applyDiffToDocument(document: Document, newText: String) {
  val oldText = document.text
  if (oldText == newText) return
  val prefix = oldText.commonPrefixWith(newText).length
  val maxSuffix = minOf(oldText.length, newText.length) - prefix
  var suffix = 0
  while (suffix < maxSuffix && oldText[oldText.length - 1 - suffix] == newText[newText.length - 1 - suffix]) {
    suffix++
  }
  document.replaceString(prefix, oldText.length - suffix, newText.substring(prefix, newText.length - suffix))
}
