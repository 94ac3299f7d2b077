// Stand-in for JediTerm's com.jediterm.terminal.ui.TerminalPanel: the Swing component a terminal is
// drawn in (callers only test a context component against its type).
package com.jediterm.terminal.ui

import javax.swing.JComponent

open class TerminalPanel : JComponent()
