package com.google.tools.aiplugin.editor.prediction

/** Turns a diff into the edits an editor makes. */
object Differ {
  /** Replace [deleted] lines at line [line] (1-based) with [inserted] lines. */
  data class Edit(val line: Int, val deleted: List<String>, val inserted: List<String>)

  /** The edits of [diff] that change something, in line order. */
  fun diffToEditScript(diff: Diff): List<Edit> =
    diff.hunks.sortedBy { it.oldStart }.filter { it.oldLines != it.newLines }.map { Edit(it.oldStart, it.oldLines, it.newLines) }
}
