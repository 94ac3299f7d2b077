// Stand-in for JediTerm's com.jediterm.terminal.emulator.ColorPalette: the colours of palette
// indexes (16 named ones, the 6x6x6 cube, 24 greys) and of RGB colours.
package com.jediterm.terminal.emulator

import com.jediterm.core.Color
import com.jediterm.terminal.TerminalColor

abstract class ColorPalette {
  /** The 16 named colours. */
  protected abstract val namedColors: Array<Color>

  fun getForeground(color: TerminalColor): Color = toColor(color)

  fun getBackground(color: TerminalColor): Color = toColor(color)

  private fun toColor(color: TerminalColor): Color {
    color.rgb?.let { return it }
    val i = color.colorIndex
    return when {
      i < 16 -> namedColors[i.coerceAtLeast(0)]
      i < 232 -> {
        val c = i - 16
        val level = { v: Int -> if (v == 0) 0 else 55 + v * 40 }
        Color(level(c / 36), level((c / 6) % 6), level(c % 6))
      }
      else -> (8 + (i - 232) * 10).let { Color(it, it, it) }
    }
  }
}
