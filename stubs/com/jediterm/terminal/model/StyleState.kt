// Stand-in for JediTerm's com.jediterm.terminal.model.StyleState: the style the emulator writes
// with, and the default colours.
package com.jediterm.terminal.model

import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TextStyle

class StyleState {
  @Volatile var current: TextStyle = TextStyle.EMPTY

  fun reset() {
    current = TextStyle.EMPTY
  }

  fun getDefaultForeground(): TerminalColor = TerminalColor.BLACK

  fun getDefaultBackground(): TerminalColor = TerminalColor.WHITE
}
