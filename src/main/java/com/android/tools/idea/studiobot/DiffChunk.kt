package com.android.tools.idea.studiobot

/** The kind of a line in a unified diff. */
enum class LineType {
  CONTEXT,
  ADDED,
  REMOVED,
}

/** One line of a [DiffChunk], without its `+`/`-`/space prefix. */
data class DiffLine(val type: LineType, val text: String) {
  val content: String
    get() = text
}

/**
 * One hunk of a unified diff. Starts are 1-based line numbers; a length of 0 means the hunk adds
 * lines after (or removes lines before) the start line.
 */
data class DiffChunk(
  val oldStart: Int,
  val oldLength: Int,
  val newStart: Int,
  val newLength: Int,
  val lines: List<DiffLine>,
) {
  /** The hunk in unified diff form: its header, then each line with its `+`/`-`/space prefix. */
  override fun toString(): String =
    (listOf("@@ -$oldStart,$oldLength +$newStart,$newLength @@") +
      lines.map { (if (it.type == LineType.ADDED) "+" else if (it.type == LineType.REMOVED) "-" else " ") + it.text }).joinToString("\n")

  companion object {
    /** Matches a hunk header such as `@@ -3,4 +3,5 @@`; groups: old start, old length, new start, new length. */
    val CHUNK_HEADER_REGEX = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@.*$""")

    /** Reads the hunks of a unified diff; file headers and other lines outside hunks are skipped. */
    fun parse(diff: String): List<DiffChunk> {
      val chunks = mutableListOf<DiffChunk>()
      var header: MatchResult? = null
      var lines = mutableListOf<DiffLine>()
      fun finish() {
        val h = header ?: return
        val (oldStart, oldLength, newStart, newLength) = h.destructured
        chunks +=
          DiffChunk(
            oldStart.toInt(),
            oldLength.ifEmpty { "1" }.toInt(),
            newStart.toInt(),
            newLength.ifEmpty { "1" }.toInt(),
            lines,
          )
      }
      for (line in diff.lines()) {
        val match = CHUNK_HEADER_REGEX.find(line)
        if (match != null) {
          finish()
          header = match
          lines = mutableListOf()
          continue
        }
        if (header == null) continue
        when {
          line.startsWith("+++") || line.startsWith("---") ->
            if (hunkComplete(header, lines)) {
              finish()
              header = null
            } else lines += removedOrAdded(line)
          line.startsWith("+") || line.startsWith("-") -> lines += removedOrAdded(line)
          line.startsWith(" ") -> lines += DiffLine(LineType.CONTEXT, line.substring(1))
          line.startsWith("\\") -> {} // "\ No newline at end of file"
          line.isEmpty() -> {}
          else -> {
            finish()
            header = null
          }
        }
      }
      finish()
      return chunks
    }

    private fun hunkComplete(h: MatchResult?, lines: List<DiffLine>): Boolean {
      val (_, oldLength, _, newLength) = h?.destructured ?: return true
      return lines.count { it.type != LineType.ADDED } >= oldLength.ifEmpty { "1" }.toInt() &&
        lines.count { it.type != LineType.REMOVED } >= newLength.ifEmpty { "1" }.toInt()
    }

    private fun removedOrAdded(line: String) =
      DiffLine(if (line[0] == '+') LineType.ADDED else LineType.REMOVED, line.substring(1))
  }
}
