// Stand-in for the IntelliJ Platform's com.intellij.ui.awt.RelativePoint: a point in a component's coordinates.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import javax.swing.SwingUtilities

class RelativePoint(val component: Component, val point: Point) {
  /** The point on the screen (or the component's point when the component is not showing). */
  val screenPoint: Point
    get() = Point(point).also { if (component.isShowing) SwingUtilities.convertPointToScreen(it, component) }

  fun getPoint(target: Component): Point = SwingUtilities.convertPoint(component, point, target)
}
