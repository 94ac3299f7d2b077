package com.google.tools.aiplugin.editor.prediction

import java.text.ParseException

/**
 * A change of one file as hunks, each replacing [Hunk.oldLines] at line [Hunk.oldStart] (1-based)
 * by [Hunk.newLines]. Its text form is a unified diff without context lines.
 */
class Diff(val header: Header, val hunks: List<Hunk>) {
  data class Header(val path: String)

  data class Hunk(val oldStart: Int, val oldLines: List<String>, val newLines: List<String>)

  /** [text] with the hunks applied; fails when a hunk's old lines are not where it says. */
  fun apply(text: String): String {
    val lines = text.split('\n').toMutableList()
    if (text.isEmpty()) lines.clear()
    var shift = 0
    for (hunk in hunks.sortedBy { it.oldStart }) {
      val at = hunk.oldStart - 1 + shift
      if (at < 0 || at + hunk.oldLines.size > lines.size || lines.subList(at, at + hunk.oldLines.size) != hunk.oldLines) {
        throw PredictionDiffException("Hunk at line ${hunk.oldStart} does not match ${header.path}")
      }
      repeat(hunk.oldLines.size) { lines.removeAt(at) }
      lines.addAll(at, hunk.newLines)
      shift += hunk.newLines.size - hunk.oldLines.size
    }
    return lines.joinToString("\n")
  }

  /**
   * This diff for [path], each hunk moved to where its old lines are in [after] (the occurrence
   * nearest to the line it names); fails when a hunk's old lines are not in [after].
   */
  fun repair(path: String, after: String): Diff {
    val lines = after.split('\n')
    val repaired =
      hunks.map { hunk ->
        if (hunk.oldLines.isEmpty()) return@map hunk.copy(oldStart = hunk.oldStart.coerceIn(1, lines.size + 1))
        val starts = (0..lines.size - hunk.oldLines.size).filter { lines.subList(it, it + hunk.oldLines.size) == hunk.oldLines }
        val best = starts.minByOrNull { kotlin.math.abs(it + 1 - hunk.oldStart) }
          ?: throw PredictionDiffException("The lines of the hunk at ${hunk.oldStart} are not in $path")
        hunk.copy(oldStart = best + 1)
      }
    return Diff(Header(path), repaired)
  }

  override fun toString(): String = buildString {
    append("--- a/${header.path}\n+++ b/${header.path}\n")
    for (hunk in hunks) {
      append("@@ -${hunk.oldStart},${hunk.oldLines.size} +${hunk.oldStart},${hunk.newLines.size} @@\n")
      hunk.oldLines.forEach { append('-').append(it).append('\n') }
      hunk.newLines.forEach { append('+').append(it).append('\n') }
    }
  }

  companion object {
    /** The diff that makes a file with [content]. */
    fun createFile(header: Header, content: String): Diff =
      Diff(header, listOf(Hunk(1, emptyList(), if (content.isEmpty()) emptyList() else content.split('\n'))))

    /** The diff from [before] to [after]: one hunk of the lines between their common start and end. */
    fun between(path: String, before: String, after: String): Diff {
      val a = before.split('\n')
      val b = after.split('\n')
      var prefix = 0
      while (prefix < a.size && prefix < b.size && a[prefix] == b[prefix]) prefix++
      var suffix = 0
      while (suffix < a.size - prefix && suffix < b.size - prefix && a[a.size - 1 - suffix] == b[b.size - 1 - suffix]) suffix++
      val old = a.subList(prefix, a.size - suffix)
      val new = b.subList(prefix, b.size - suffix)
      return Diff(Header(path), if (old.isEmpty() && new.isEmpty()) emptyList() else listOf(Hunk(prefix + 1, old, new)))
    }

    private val HUNK = Regex("""^@@ -(\d+)(?:,\d+)? \+\d+(?:,\d+)? @@""")

    /**
     * A diff from the unified-diff [text] (`---`/`+++` lines optional; context lines start a new
     * hunk's old and new lines alike); fails on text that holds no hunk.
     */
    fun parse(path: String, text: String): Diff {
      val hunks = mutableListOf<Hunk>()
      var start = -1
      var line = 0
      val old = mutableListOf<String>()
      val new = mutableListOf<String>()
      fun flush() {
        if (start >= 0 && (old.isNotEmpty() || new.isNotEmpty())) {
          // Context lines common to both ends are kept out of the hunk.
          var lead = 0
          while (lead < old.size && lead < new.size && old[lead] == new[lead]) lead++
          var tail = 0
          while (tail < old.size - lead && tail < new.size - lead && old[old.size - 1 - tail] == new[new.size - 1 - tail]) tail++
          val o = old.subList(lead, old.size - tail).toList()
          val n = new.subList(lead, new.size - tail).toList()
          if (o.isNotEmpty() || n.isNotEmpty()) hunks.add(Hunk(start + lead, o, n))
        }
        old.clear()
        new.clear()
      }
      for (raw in text.split('\n')) {
        line++
        if (start < 0 && (raw.startsWith("---") || raw.startsWith("+++"))) continue
        val match = HUNK.find(raw)
        if (match != null) {
          flush()
          start = match.groupValues[1].toInt()
          continue
        }
        if (start < 0) continue
        when {
          raw.startsWith("-") -> old.add(raw.substring(1))
          raw.startsWith("+") -> new.add(raw.substring(1))
          raw.startsWith(" ") -> { old.add(raw.substring(1)); new.add(raw.substring(1)) }
          raw.isEmpty() -> { old.add(""); new.add("") }
          else -> throw ParseException("Not a diff line: $raw", line)
        }
      }
      flush()
      if (hunks.isEmpty() && start < 0) throw ParseException("No hunk in the diff", 0)
      return Diff(Header(path), hunks)
    }
  }
}
