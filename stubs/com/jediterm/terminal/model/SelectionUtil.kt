// Stand-in for JediTerm's com.jediterm.terminal.model.SelectionUtil: the text of a selection.
package com.jediterm.terminal.model

import com.jediterm.core.compatibility.Point

object SelectionUtil {
  /** The text between the two cells, lines joined with line breaks and trailing blanks dropped. */
  @JvmStatic fun getSelectionText(start: Point, end: Point, buffer: TerminalTextBuffer): String {
    val (from, to) = TerminalSelection(start, end).ordered()
    buffer.lock()
    try {
      return (from.y..to.y).joinToString("\n") { y ->
        val text = buffer.getLine(y).text
        val a = if (y == from.y) from.x.coerceIn(0, text.length) else 0
        val b = if (y == to.y) to.x.coerceIn(a, text.length) else text.length
        text.substring(a, b).trimEnd()
      }
    } finally {
      buffer.unlock()
    }
  }
}
