/*
 * Splits texts into lines and builds unified diffs between line lists. editScript finds a shortest
 * edit script with Myers' greedy search and then backtracks through it. unifiedDiff groups the
 * resulting ops into hunks that have context lines and @@ headers. parseDiff passes diff text to
 * DiffChunk.
 */
package com.android.tools.idea.studiobot.util

import com.android.tools.idea.studiobot.DiffChunk

/** Helpers for texts and unified diffs. */
object Diffs {
  /** Splits [text] into lines that keep their line separators, so joining them gives [text] back. */
  fun splitWithLineSeparators(text: String): List<String> {
    val result = mutableListOf<String>()
    var start = 0
    var i = 0
    while (i < text.length) {
      val c = text[i]
      if (c == '\n' || c == '\r') {
        // A \r\n pair counts as one separator, and a lone \r or \n counts as one too. For example,
        // "a\r\nb\nc" gives "a\r\n", "b\n" and "c", and an empty text gives no lines.
        val end = if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i + 2 else i + 1
        result += text.substring(start, end)
        start = end
        i = end
      } else {
        i++
      }
    }
    if (start < text.length) result += text.substring(start)
    return result
  }

  /** The hunks of the unified diff [diff]. */
  fun parseDiff(diff: String): List<DiffChunk> = DiffChunk.parse(diff)

  /**
   * A unified diff from [before] to [after] with [context] lines around each change, or an empty
   * string when both are equal.
   */
  fun unifiedDiff(before: List<String>, after: List<String>, context: Int = 3): String {
    val ops = editScript(before, after)
    if (ops.none { it != ' ' }) return ""
    val out = StringBuilder()
    // Line positions (0-based) in before/after at each op.
    val oldPos = IntArray(ops.size + 1)
    val newPos = IntArray(ops.size + 1)
    for (k in ops.indices) {
      // oldPos[k] counts the before lines used by ops ahead of k, and every op except '+' uses
      // one.
      oldPos[k + 1] = oldPos[k] + if (ops[k] != '+') 1 else 0
      newPos[k + 1] = newPos[k] + if (ops[k] != '-') 1 else 0
    }
    var k = 0
    while (k < ops.size) {
      if (ops[k] == ' ') {
        k++
        continue
      }
      var start = (k - context).coerceAtLeast(0)
      while (start < k && ops[start] != ' ') start++
      var end = k
      var lastChange = k
      // Changes with at most twice the context of kept lines between them share a hunk; the hunk
      // then ends context lines after its last change.
      while (end < ops.size && (ops[end] != ' ' || end - lastChange <= context * 2)) {
        if (ops[end] != ' ') lastChange = end
        end++
      }
      end = (lastChange + context + 1).coerceAtMost(ops.size)
      val oldLength = oldPos[end] - oldPos[start]
      val newLength = newPos[end] - newPos[start]
      // Starts are 1-based, and an empty side names the line before it. Before [a,b] and after
      // [a,c] give ops " -+" and the header "@@ -1,2 +1,2 @@".
      val oldStart = if (oldLength == 0) oldPos[start] else oldPos[start] + 1
      val newStart = if (newLength == 0) newPos[start] else newPos[start] + 1
      out.append("@@ -$oldStart,$oldLength +$newStart,$newLength @@\n")
      for (j in start until end) {
        val line = if (ops[j] == '+') after[newPos[j]] else before[oldPos[j]]
        out.append(ops[j]).append(line).append('\n')
      }
      k = end
    }
    return out.toString()
  }

  /** Myers' shortest edit script as a list of ' ' (keep), '-' (remove) and '+' (add). */
  private fun editScript(a: List<String>, b: List<String>): CharArray {
    val n = a.size
    val m = b.size
    val max = n + m
    // v[kk + max] is the furthest x on diagonal kk = x - y; the array covers kk from -max-1 to
    // max+1.
    val v = IntArray(2 * max + 2)
    val trace = mutableListOf<IntArray>()
    var found = false
    for (d in 0..max) {
      // trace[d] holds v as it stood after round d-1, which backtracking needs in order to find
      // each step's predecessor.
      trace += v.copyOf()
      var kk = -d
      while (kk <= d) {
        var x =
          if (kk == -d || (kk != d && v[kk - 1 + max] < v[kk + 1 + max])) v[kk + 1 + max] else v[kk - 1 + max] + 1
        var y = x - kk
        while (x < n && y < m && a[x] == b[y]) {
          x++
          y++
        }
        v[kk + max] = x
        if (x >= n && y >= m) {
          found = true
          break
        }
        kk += 2
      }
      if (found) break
    }
    val ops = ArrayList<Char>()
    var x = n
    var y = m
    // Ops are emitted from the end backwards and reversed at the end.
    for (d in trace.size - 1 downTo 0) {
      val vd = trace[d]
      val kk = x - y
      val prevK = if (kk == -d || (kk != d && vd[kk - 1 + max] < vd[kk + 1 + max])) kk + 1 else kk - 1
      val prevX = if (d == 0) 0 else vd[prevK + max]
      val prevY = prevX - prevK
      while (x > prevX && y > prevY) {
        ops += ' '
        x--
        y--
      }
      if (d > 0) {
        if (x == prevX) {
          ops += '+'
          y--
        } else {
          ops += '-'
          x--
        }
      }
    }
    while (x > 0 && y > 0) {
      ops += ' '
      x--
      y--
    }
    ops.reverse()
    return ops.toCharArray()
  }
}
