package com.android.studio.ml.bot.ui.compose.components

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A panel around one Swing [view] for embedding it in Compose: a focus request made to the panel
 * goes on to [view] while [propagateFocus] says so, and stays with the panel otherwise.
 */
abstract class FocusPassThrough(private val view: JComponent) : JPanel(BorderLayout()) {
  init {
    isOpaque = false
    add(view, BorderLayout.CENTER)
  }

  abstract fun propagateFocus(): Boolean

  override fun requestFocus() = if (propagateFocus()) view.requestFocus() else super.requestFocus()

  override fun requestFocusInWindow(): Boolean = if (propagateFocus()) view.requestFocusInWindow() else super.requestFocusInWindow()
}
