// Stand-in for JediTerm's com.jediterm.terminal.model.TerminalModelListener: hears each change of a text buffer.
package com.jediterm.terminal.model

fun interface TerminalModelListener {
  fun modelChanged()
}
