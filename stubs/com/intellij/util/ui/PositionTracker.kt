// Stand-in for the IntelliJ Platform's com.intellij.util.ui.PositionTracker: tells a popup where to show,
// relative to a component.
package com.intellij.util.ui

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint
import java.awt.Component

abstract class PositionTracker<T>(val component: Component) : Disposable {
  abstract fun recalculateLocation(target: T): RelativePoint

  override fun dispose() {}
}
