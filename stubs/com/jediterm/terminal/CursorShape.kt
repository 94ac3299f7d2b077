// Stand-in for JediTerm's com.jediterm.terminal.CursorShape.
package com.jediterm.terminal

enum class CursorShape {
  BLINK_BLOCK,
  STEADY_BLOCK,
  BLINK_UNDERLINE,
  STEADY_UNDERLINE,
  BLINK_VERTICAL_BAR,
  STEADY_VERTICAL_BAR;

  fun isBlinking(): Boolean = this == BLINK_BLOCK || this == BLINK_UNDERLINE || this == BLINK_VERTICAL_BAR
}
