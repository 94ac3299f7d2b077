// Stand-in for the IntelliJ Platform's com.intellij.openapi.keymap.KeymapUtil: shortcuts of actions (plugin.xml's
// <keyboard-shortcut>) and their texts.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.Shortcut
import com.intellij.openapi.actionSystem.ShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object KeymapUtil {
  /** The shortcuts of the action [actionId] in the active keymap. */
  @JvmStatic fun getActiveKeymapShortcuts(actionId: String?): ShortcutSet {
    actionId ?: return CustomShortcutSet.EMPTY
    val manager = ActionManager.getInstance()
    // Shortcuts come from the plugin.xml registration and the action's own shortcut set, not from
    // the active keymap as in the platform.
    val fromXml = (manager as? standin.ide.ActionManagerImpl)?.shortcutOf(actionId)?.let { KeyboardShortcut.fromString(it) }
    val fromAction = manager.getAction(actionId)?.shortcutSet?.shortcuts.orEmpty()
    return CustomShortcutSet(*(listOfNotNull(fromXml) + fromAction).distinct().toTypedArray())
  }

  @JvmStatic fun getShortcutText(actionId: String): String = getFirstKeyboardShortcutText(getActiveKeymapShortcuts(actionId))

  @JvmStatic fun getShortcutText(shortcut: Shortcut): String =
    (shortcut as? KeyboardShortcut)?.let { s -> listOfNotNull(s.firstKeyStroke, s.secondKeyStroke).joinToString(", ") { getKeystrokeText(it) } } ?: ""

  @JvmStatic fun getFirstKeyboardShortcutText(shortcutSet: ShortcutSet): String =
    shortcutSet.shortcuts.firstOrNull { it is KeyboardShortcut }?.let { getShortcutText(it) } ?: ""

  @JvmStatic fun getKeystrokeText(keyStroke: KeyStroke): String {
    // AWT modifier names are joined to the key with "+", while the platform writes its own texts,
    // such as symbols on macOS.
    val modifiers = InputEvent.getModifiersExText(keyStroke.modifiers)
    val key = if (keyStroke.keyCode == KeyEvent.VK_UNDEFINED) keyStroke.keyChar.toString() else KeyEvent.getKeyText(keyStroke.keyCode)
    return if (modifiers.isEmpty()) key else "$modifiers+$key"
  }

  /** Whether [event] is a keystroke of one of the action's shortcuts. */
  @JvmStatic fun isEventForAction(event: KeyEvent, actionId: String): Boolean {
    val stroke = KeyStroke.getKeyStrokeForEvent(event)
    return getActiveKeymapShortcuts(actionId).shortcuts.any { (it as? KeyboardShortcut)?.firstKeyStroke?.let { s -> s.keyCode == stroke.keyCode && s.modifiers == stroke.modifiers } == true }
  }
}
