// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.CustomShortcutSet.
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)

  constructor(keyStroke: KeyStroke) : this(KeyboardShortcut(keyStroke, null))

  companion object {
    @JvmField val EMPTY = CustomShortcutSet()
  }
}
