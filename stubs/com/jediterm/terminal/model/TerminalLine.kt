// Stand-in for JediTerm's com.jediterm.terminal.model.TerminalLine: one line's characters and
// their styles.
package com.jediterm.terminal.model

import com.jediterm.terminal.TextStyle

class TerminalLine {
  private val chars = StringBuilder()
  private val styles = ArrayList<TextStyle>()

  val text: String get() = chars.toString()

  fun length(): Int = chars.length

  fun charAt(index: Int): Char = chars[index]

  fun getStyleAt(index: Int): TextStyle? = styles.getOrNull(index)

  /** Puts [c] at column [x], filling any gap with spaces. */
  fun writeChar(x: Int, c: Char, style: TextStyle) {
    while (chars.length < x) {
      chars.append(' ')
      styles.add(TextStyle.EMPTY)
    }
    if (x < chars.length) {
      chars.setCharAt(x, c)
      styles[x] = style
    } else {
      chars.append(c)
      styles.add(style)
    }
  }

  /** Blanks columns [from, to); from [from] on when [to] is past the line's end. */
  fun clear(from: Int, to: Int) {
    val f = from.coerceAtLeast(0)
    if (to >= chars.length) {
      if (f < chars.length) {
        chars.setLength(f)
        while (styles.size > f) styles.removeAt(styles.size - 1)
      }
      return
    }
    for (i in f until to) {
      chars.setCharAt(i, ' ')
      styles[i] = TextStyle.EMPTY
    }
  }

  /** The line's runs of equally styled characters, as (column, style, text). */
  fun runs(width: Int): List<Triple<Int, TextStyle, String>> {
    val runs = ArrayList<Triple<Int, TextStyle, String>>()
    var start = 0
    val end = minOf(width, chars.length)
    while (start < end) {
      val style = styles[start]
      var stop = start + 1
      while (stop < end && styles[stop] == style) stop++
      runs.add(Triple(start, style, chars.substring(start, stop)))
      start = stop
    }
    return runs
  }
}
