// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.KeymapManager: the active keymap binds the
// platform's usual keys for copy, cut and paste.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.IdeActions
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

class KeymapManager private constructor() {
  val activeKeymap: Keymap = Keymap()

  companion object {
    private val instance = KeymapManager()

    @JvmStatic fun getInstance(): KeymapManager = instance
  }
}

class Keymap internal constructor() {
  private val menu = if (System.getProperty("os.name").orEmpty().startsWith("Mac")) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
  /**
   * Only paste keystrokes are bound, so every other keystroke gets no action ids, unlike a
   * platform keymap.
   */
  private val bindings =
    mapOf(
      KeyStroke.getKeyStroke(KeyEvent.VK_V, menu) to listOf(IdeActions.ACTION_PASTE, IdeActions.ACTION_EDITOR_PASTE),
      KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK) to listOf(IdeActions.ACTION_PASTE),
    )

  fun getActionIds(keyStroke: KeyStroke): Array<String> = bindings[keyStroke]?.toTypedArray() ?: emptyArray()
}
