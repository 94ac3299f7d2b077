package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.tools.idea.studiobot.util.Diffs
import com.intellij.diff.fragments.DiffFragment
import com.intellij.diff.fragments.DiffFragmentImpl
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

/**
 * The changed line ranges of [document] against [original], each as a chunk anchored in the document that
 * remembers the original lines it replaced.
 */
fun getAnchoredDiffChunksForCommittedChange(document: Document, original: String): List<AnchoredDiffChunk> {
  val before = Diffs.splitWithLineSeparators(original)
  val after = Diffs.splitWithLineSeparators(document.text)
  val chunks = mutableListOf<AnchoredDiffChunk>()
  val lineStarts = IntArray(after.size + 1).also { for (i in after.indices) it[i + 1] = it[i] + after[i].length }
  for ((beforeRange, afterRange) in hunks(before, after)) {
    // A pure deletion is anchored to an empty range where the lines were.
    val range = TextRange(lineStarts[afterRange.first], lineStarts[afterRange.last + 1])
    val originalLines = if (beforeRange.isEmpty()) "" else before.subList(beforeRange.first, beforeRange.last + 1).joinToString("")
    chunks += AnchoredDiffChunk.forCommittedChange(document, range, originalLines)
  }
  return chunks
}

/** Puts the original text of this chunk back into [document]. */
fun AnchoredDiffChunk.revertCommittedChange(document: Document, project: Project) {
  if (!rangeMarker.isValid) return
  WriteCommandAction.runWriteCommandAction(project, Runnable {
    document.replaceString(rangeMarker.startOffset, rangeMarker.endOffset, originalContent)
  })
}

/** Writes a file at [path] again with [content] (after a deletion is rejected). */
fun recreateFile(project: Project, path: String, content: String) {
  WriteCommandAction.runWriteCommandAction(project, Runnable {
    val file = Path.of(path)
    Files.createDirectories(file.parent)
    Files.writeString(file, content)
    LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
  })
}

/** The changed words between [original] and [current], as ranges of both texts. */
fun getWordDiffs(original: String, current: String): List<DiffFragment> {
  val a = WORD.findAll(original).toList()
  val b = WORD.findAll(current).toList()
  val fragments = mutableListOf<DiffFragment>()
  for ((ra, rb) in hunks(a.map { it.value }, b.map { it.value })) {
    val start1 = if (ra.isEmpty()) (a.getOrNull(ra.first - 1)?.range?.last?.plus(1) ?: 0) else a[ra.first].range.first
    val end1 = if (ra.isEmpty()) start1 else a[ra.last].range.last + 1
    val start2 = if (rb.isEmpty()) (b.getOrNull(rb.first - 1)?.range?.last?.plus(1) ?: 0) else b[rb.first].range.first
    val end2 = if (rb.isEmpty()) start2 else b[rb.last].range.last + 1
    fragments += DiffFragmentImpl(start1, end1, start2, end2)
  }
  return fragments
}

private val WORD = Regex("""\w+|\s+|[^\w\s]""")

/** The differing runs of two sequences (index ranges of each), by a longest common subsequence. */
private fun <T> hunks(a: List<T>, b: List<T>): List<Pair<IntRange, IntRange>> {
  val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
  for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
    lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
  }
  val result = mutableListOf<Pair<IntRange, IntRange>>()
  var i = 0
  var j = 0
  var startI = -1
  var startJ = -1
  fun close() {
    if (startI >= 0) result += (startI until i) to (startJ until j)
    startI = -1
  }
  while (i < a.size || j < b.size) {
    if (i < a.size && j < b.size && a[i] == b[j]) {
      close(); i++; j++
    } else {
      if (startI < 0) { startI = i; startJ = j }
      if (j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j])) j++ else i++
    }
  }
  close()
  return result
}
