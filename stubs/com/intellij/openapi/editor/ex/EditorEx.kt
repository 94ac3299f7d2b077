// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.EditorEx: an editor with its scroll pane.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JScrollPane

interface EditorEx : Editor {
  val scrollPane: JScrollPane

  /** Draws the editor on [color] (null: the scheme's background). */
  fun setBackgroundColor(color: java.awt.Color?) {
    contentComponent.background = color ?: colorsScheme.defaultBackground
  }
}
