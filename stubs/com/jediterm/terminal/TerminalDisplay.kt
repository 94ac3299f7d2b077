// Stand-in for JediTerm's com.jediterm.terminal.TerminalDisplay: what the emulator tells the view
// (the cursor; line y counts from 1).
package com.jediterm.terminal

interface TerminalDisplay {
  fun setCursor(x: Int, y: Int)

  fun setCursorShape(shape: CursorShape?)

  fun setCursorVisible(isCursorVisible: Boolean)
}
