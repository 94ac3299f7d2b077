// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.EditorEx: an editor with its scroll pane.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import javax.swing.JScrollPane

interface EditorEx : Editor {
  val scrollPane: JScrollPane

  /** Draws the editor on [color] (null: the scheme's background). */
  fun setBackgroundColor(color: java.awt.Color?) {
    contentComponent.background = color ?: colorsScheme.defaultBackground
  }

  /** The editor's highlighter (none set: plain text). */
  var highlighter: EditorHighlighter
    get() = getUserData(HIGHLIGHTER_KEY) ?: EditorHighlighter(null)
    set(value) = putUserData(HIGHLIGHTER_KEY, value)
}

private val HIGHLIGHTER_KEY = com.intellij.openapi.util.Key.create<EditorHighlighter>("standin.editorHighlighter")
