// Stand-in for the IDE terminal's com.intellij.terminal.JBTerminalWidget: the terminal's Swing
// widget (callers only test a context component against its type).
package com.intellij.terminal

import javax.swing.JPanel

open class JBTerminalWidget : JPanel()
