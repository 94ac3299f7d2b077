// Stand-in for the IntelliJ Platform's com.intellij.ui.awt.RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  /** A point on the screen. */
  constructor(screenPoint: Point) : this(Screen, screenPoint)

  constructor(event: java.awt.event.MouseEvent) : this(event.component, event.point)

  /** The point on the screen (or the component's point when the component is not showing). */
  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }

  fun getPoint(target: Component): Point = SwingUtilities.convertPoint(component, point, target)

  /** The screen, as the component of screen points. */
  private object Screen : Component()

  companion object {
    @JvmStatic fun getCenterOf(component: Component): RelativePoint = RelativePoint(component, Point(component.width / 2, component.height / 2))
  }
}
