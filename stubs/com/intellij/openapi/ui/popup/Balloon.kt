// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.Balloon: a borderless Swing window that
// floats over a component at the place its position tracker names.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.util.ui.PositionTracker
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * The content shows in a plain JWindow at the tracker's point, and the Position argument is
 * ignored, unlike the platform's balloon, which places itself by that position.
 */
open class Balloon internal constructor(private val content: JComponent) : Disposable {
  enum class Position { below, above, atLeft, atRight }

  private var window: JWindow? = null
  private var tracker: PositionTracker<Balloon>? = null
  var isDisposed: Boolean = false
    private set

  fun show(tracker: PositionTracker<Balloon>, position: Position) {
    this.tracker = tracker
    if (GraphicsEnvironment.isHeadless() || !tracker.component.isShowing) return
    val owner = SwingUtilities.getWindowAncestor(tracker.component)
    window = JWindow(owner).apply {
      contentPane.add(content)
      pack()
      isVisible = true
    }
    revalidate()
  }

  /** Moves the balloon to where its tracker says it belongs now. */
  fun revalidate() {
    val window = window ?: return
    val target = tracker ?: return
    window.location = target.recalculateLocation(this).screenPoint
    window.pack()
  }

  fun hide() = dispose()

  override fun dispose() {
    if (isDisposed) return
    isDisposed = true
    window?.dispose()
    window = null
  }
}

/** Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.popup.BalloonBuilder. */
class BalloonBuilder internal constructor(private val content: JComponent) {
  /**
   * These setters ignore their values, unlike the platform's BalloonBuilder, which applies them.
   */
  fun setHideOnKeyOutside(value: Boolean) = this
  fun setHideOnClickOutside(value: Boolean) = this
  fun setHideOnFrameResize(value: Boolean) = this
  fun setHideOnAction(value: Boolean) = this
  fun setAnimationCycle(value: Int) = this
  fun setShowCallout(value: Boolean) = this
  fun setBorderInsets(insets: java.awt.Insets) = this
  fun setShadow(value: Boolean) = this
  fun setFillColor(color: java.awt.Color) = this
  fun setBorderColor(color: java.awt.Color) = this

  fun createBalloon(): Balloon = Balloon(content)
}
