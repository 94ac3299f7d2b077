package com.android.studio.ml.bot.action

import java.awt.AWTEvent
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import javax.swing.SwingUtilities

/** Closes a popup ([onClose]) when the mouse is pressed in [window], the window the popup was opened from. */
class PopupCloseHandler(private val window: Window?, private val onClose: () -> Unit) : AWTEventListener {
  override fun eventDispatched(event: AWTEvent) {
    if (event !is MouseEvent || event.id != MouseEvent.MOUSE_PRESSED) return
    val source = event.source as? java.awt.Component ?: return
    val eventWindow = source as? Window ?: SwingUtilities.getWindowAncestor(source)
    if (window != null && eventWindow === window) onClose()
  }
}
