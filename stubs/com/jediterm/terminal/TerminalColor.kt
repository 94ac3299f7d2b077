// Stand-in for JediTerm's com.jediterm.terminal.TerminalColor: a palette index (0-255) or an RGB colour.
package com.jediterm.terminal

import com.jediterm.core.Color

class TerminalColor private constructor(val colorIndex: Int, val rgb: Color?) {
  val isIndexed: Boolean get() = rgb == null

  override fun equals(other: Any?): Boolean = other is TerminalColor && other.colorIndex == colorIndex && other.rgb == rgb

  override fun hashCode(): Int = colorIndex * 31 + (rgb?.hashCode() ?: 0)

  companion object {
    @JvmStatic fun index(index: Int): TerminalColor = TerminalColor(index, null)

    @JvmStatic fun rgb(r: Int, g: Int, b: Int): TerminalColor = TerminalColor(-1, Color(r, g, b))

    @JvmField val BLACK: TerminalColor = index(0)
    @JvmField val WHITE: TerminalColor = index(15)
  }
}
