// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.JBPopup: a Swing window showing a component
// under another one, until cancelled (Escape cancels it); disposing it disposes what was registered under it.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import javax.swing.SwingUtilities

open class JBPopup(
  private val content: JComponent,
  private val focusComponent: JComponent?,
  private val title: String?,
  private val minSize: Dimension?,
  private val requestFocus: Boolean,
) : Disposable {
  private var window: JWindow? = null
  var isDisposed = false
    private set

  val isVisible: Boolean
    get() = window?.isVisible == true

  /** The window the popup shows in, while it shows. */
  val popupWindow: JWindow?
    get() = window

  /** Escape closes the popup while it shows, wherever the focus is (a Compose panel's focus is no Swing component). */
  private val escape = KeyEventDispatcher { e ->
    (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE && isVisible).also { if (it) cancel() }
  }

  /** Shows the popup just below [component]. */
  fun showUnderneathOf(component: Component) {
    val owner = SwingUtilities.getWindowAncestor(component)
    val popup = JWindow(owner)
    val root = JPanel(BorderLayout())
    title?.let { root.add(JLabel(it), BorderLayout.NORTH) }
    root.add(content, BorderLayout.CENTER)
    popup.contentPane = root
    popup.pack()
    minSize?.let { popup.setSize(maxOf(popup.width, it.width), maxOf(popup.height, it.height)) }
    if (component.isShowing) {
      val at = component.locationOnScreen
      popup.setLocation(at.x, at.y + component.height)
    }
    popup.focusableWindowState = requestFocus
    popup.isVisible = true
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(escape)
    if (requestFocus) focusComponent?.requestFocusInWindow()
    window = popup
  }

  /** Closes the popup and disposes it. */
  fun cancel() {
    if (!isDisposed) Disposer.dispose(this)
  }

  override fun dispose() {
    isDisposed = true
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(escape)
    window?.let { it.isVisible = false; it.dispose() }
    window = null
  }
}
