package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import org.jetbrains.jewel.foundation.code.MimeType

/** The marker line shown where a diff leaves lines out (each hunk header). */
internal const val HIDDEN_LINES_MARKER = "⋮ Hidden Lines"

/**
 * A unified diff as shown: its lines without the `+`/`-`/space prefix, file headers left out and
 * each hunk header replaced by [HIDDEN_LINES_MARKER]; the 0-based indices of added, removed and
 * hidden-lines lines.
 */
data class DiffRenderOutput(
  val textToRender: AnnotatedString,
  val insertedLines: List<Int>,
  val deletedLines: List<Int>,
  val hiddenLines: List<Int>,
)

/** Turns a (highlighted) unified diff into what the diff code blocks show. */
object DiffParser {
  fun parseDiffContent(diff: AnnotatedString): DiffRenderOutput {
    val inserted = ArrayList<Int>()
    val deleted = ArrayList<Int>()
    val hidden = ArrayList<Int>()
    var inHunk = false
    var shown = 0
    val text =
      buildAnnotatedString {
        var start = 0
        val raw = diff.text
        while (start <= raw.length) {
          val end = raw.indexOf('\n', start).let { if (it < 0) raw.length else it }
          val line = raw.substring(start, end)
          val content: AnnotatedString? =
            when {
              line.startsWith("@@") -> { inHunk = true; hidden.add(shown); AnnotatedString(HIDDEN_LINES_MARKER) }
              !inHunk && (line.startsWith("---") || line.startsWith("+++") || line.startsWith("diff ") || line.startsWith("index ")) -> null
              line.startsWith("+") -> { inserted.add(shown); diff.subSequence(start + 1, end) }
              line.startsWith("-") -> { deleted.add(shown); diff.subSequence(start + 1, end) }
              line.startsWith(" ") -> diff.subSequence(start + 1, end)
              line.startsWith("\\") -> null
              end == raw.length && line.isEmpty() -> null
              else -> diff.subSequence(start, end)
            }
          if (content != null) {
            if (shown > 0) append('\n')
            append(content)
            shown++
          }
          start = end + 1
        }
      }
    return DiffRenderOutput(text, inserted, deleted, hidden)
  }
}

/** The language of the file a diff changes, from its `+++`/`---` header; null without one. */
fun inferLanguageMimeTypeFromDiff(diff: String): MimeType? {
  val path = diff.lineSequence().take(10).firstOrNull { (it.startsWith("+++ ") || it.startsWith("--- ")) && it.substring(4).trim() != "/dev/null" }?.substring(4)?.trim() ?: return null
  val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase().ifEmpty { return null }
  return when (extension) {
    "kt", "kts" -> MimeType("text/kotlin")
    "java" -> MimeType("text/java")
    "xml" -> MimeType("text/xml")
    "json" -> MimeType("application/json")
    "gradle", "groovy" -> MimeType("text/groovy")
    else -> MimeType("text/$extension")
  }
}

/** Runs of consecutive line numbers, as (first, last): [1, 2, 3, 7] gives (1, 3) and (7, 7). */
fun List<Int>.groupToRegions(): List<Pair<Int, Int>> {
  val regions = ArrayList<Pair<Int, Int>>()
  for (line in sorted().distinct()) {
    val last = regions.lastOrNull()
    if (last != null && last.second + 1 == line) regions[regions.size - 1] = last.first to line else regions.add(line to line)
  }
  return regions
}

/**
 * [text] with the hidden-lines markers blanked (their lines stay, empty) and the added/removed
 * backgrounds dropped (the block draws them behind the text instead).
 */
fun removeHiddenLinesTextAndBackgroundStyles(text: AnnotatedString, addedBackground: Color, removedBackground: Color): AnnotatedString =
  buildAnnotatedString {
    var start = 0
    val raw = text.text
    while (start <= raw.length) {
      val end = raw.indexOf('\n', start).let { if (it < 0) raw.length else it }
      if (raw.substring(start, end) != HIDDEN_LINES_MARKER) {
        val line = text.subSequence(start, end)
        append(line.text)
        val offset = length - line.length
        for (span in line.spanStyles) {
          val style = if (span.item.background == addedBackground || span.item.background == removedBackground) span.item.copy(background = Color.Unspecified) else span.item
          addStyle(style, offset + span.start, offset + span.end)
        }
      }
      if (end < raw.length) append('\n')
      start = end + 1
    }
  }

/** The bounds of layout lines [startLine]..[endLine] (left edge to the widest line); null if out of range. */
fun TextLayoutResult.getRectForLinesOrNull(startLine: Int, endLine: Int): Rect? {
  if (startLine < 0 || endLine >= lineCount || startLine > endLine) return null
  val right = (startLine..endLine).maxOf { getLineRight(it) }
  return Rect(0f, getLineTop(startLine), right, getLineBottom(endLine))
}
