package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import java.awt.Color

/** The keyboard shortcut of the action [actionId] as text ("Ctrl+Shift+Z"), or null when it has none. */
fun getActionShortcutText(actionId: String): String? =
  KeymapUtil.getShortcutText(actionId).takeIf { it.isNotEmpty() }

/** A button label in HTML: [text] followed by [shortcut] in [color]. */
fun getShortcutHtml(text: String, shortcut: String, color: Color): String {
  val hex = "#%02x%02x%02x".format(color.red, color.green, color.blue)
  return "<html>$text <font color='$hex'>$shortcut</font></html>"
}

/** The width of the editor's visible text area, without its vertical scroll bar. */
fun Editor.viewportWidthWithoutScroll(): Int {
  val scrollPane = (this as? EditorEx)?.scrollPane ?: return scrollingModel.visibleArea.width
  return scrollPane.viewport.width
}
