// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.KeyboardShortcut: one or two keystrokes.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class KeyboardShortcut(val firstKeyStroke: KeyStroke, val secondKeyStroke: KeyStroke?) : Shortcut() {
  override val isKeyboard: Boolean get() = true

  override fun equals(other: Any?) = other is KeyboardShortcut && other.firstKeyStroke == firstKeyStroke && other.secondKeyStroke == secondKeyStroke

  override fun hashCode() = firstKeyStroke.hashCode() * 31 + (secondKeyStroke?.hashCode() ?: 0)

  companion object {
    /** Parses a plugin.xml keystroke such as "control alt G". */
    @JvmStatic fun fromString(s: String): KeyboardShortcut? =
      KeyStroke.getKeyStroke(s.replace("ctrl", "control"))?.let { KeyboardShortcut(it, null) }
  }
}
