package com.google.aiplugin.agents.tools.write

import com.android.tools.idea.studiobot.DiffInfo
import com.android.tools.idea.studiobot.getDiffInfo

/** Applies replacement chunks to a text. */
object ReplacementChunkProcessor {
  /** The diff of the applied chunks, and one error line per chunk that could not be applied. */
  data class Result(val errorMessage: String, val diffInfo: DiffInfo)

  fun handleReplaceFileContent(text: String, chunks: List<ReplacementChunk>, config: ApplyReplacementsConfig): Result {
    var current = text
    val errors = mutableListOf<String>()
    chunks.forEachIndexed { i, chunk ->
      val error = if (chunk.targetContent.isEmpty()) "target content is empty" else null
      val (start, end) = lineWindow(current, chunk.startLine - config.lineSlack, chunk.endLine + config.lineSlack)
      val window = current.substring(start, end)
      val count = if (error == null) Regex.escape(chunk.targetContent).toRegex().findAll(window).count() else 0
      when {
        error != null -> errors.add("chunk ${i + 1}: $error")
        count == 0 -> errors.add("chunk ${i + 1}: target content not found in lines ${chunk.startLine}-${chunk.endLine}")
        count > 1 && !chunk.allowMultiple ->
          errors.add("chunk ${i + 1}: target content occurs $count times in lines ${chunk.startLine}-${chunk.endLine}; set allowMultiple or narrow the lines")
        else -> {
          val replaced = if (chunk.allowMultiple) window.replace(chunk.targetContent, chunk.replacementContent) else window.replaceFirst(chunk.targetContent, chunk.replacementContent)
          current = current.substring(0, start) + replaced + current.substring(end)
        }
      }
    }
    return Result(errors.joinToString("\n"), getDiffInfo(text, current))
  }

  /** Offsets of lines [fromLine]..[toLine] (1-based, clamped); the whole text for an empty range. */
  private fun lineWindow(text: String, fromLine: Int, toLine: Int): Pair<Int, Int> {
    val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
    if (toLine < fromLine || toLine < 1) return 0 to text.length
    val first = fromLine.coerceIn(1, starts.size) - 1
    val last = toLine.coerceIn(1, starts.size) - 1
    val end = if (last + 1 < starts.size) starts[last + 1] else text.length
    return starts[first] to end
  }
}
