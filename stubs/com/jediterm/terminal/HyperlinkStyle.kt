// Stand-in for JediTerm's com.jediterm.terminal.HyperlinkStyle: the style of a link's text.
package com.jediterm.terminal

class HyperlinkStyle(val highlightStyle: TextStyle, val highlightMode: HighlightMode, foreground: TerminalColor?, background: TerminalColor?) :
  TextStyle(foreground, background) {
  enum class HighlightMode { ALWAYS, NEVER, HOVER }
}
