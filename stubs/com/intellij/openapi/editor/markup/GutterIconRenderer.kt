// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.GutterIconRenderer: an icon
// in the editor's gutter with a tooltip and a click action (the stand-in editor draws no gutter).
package com.intellij.openapi.editor.markup

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

abstract class GutterIconRenderer {
  abstract fun getIcon(): Icon

  open fun getTooltipText(): String? = null

  open fun getClickAction(): AnAction? = null

  abstract override fun equals(other: Any?): Boolean

  abstract override fun hashCode(): Int
}
