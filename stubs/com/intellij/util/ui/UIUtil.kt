// Stands in for the IntelliJ Platform (com.intellij.util.ui.UIUtil): Swing helpers.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities

object UIUtil {
  /** The first component of [cls] in [parent]'s tree (depth first), [parent] included. */
  @JvmStatic
  fun <T : Component> findComponentOfType(parent: Component?, cls: Class<T>): T? {
    if (parent == null) return null
    if (cls.isInstance(parent)) return cls.cast(parent)
    if (parent is Container) for (child in parent.components) findComponentOfType(child, cls)?.let { return it }
    return null
  }

  /** Runs [runnable] now on the event thread, or later from any other thread. */
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
  }

  /** True when [component] and all its parents are shown. */
  @JvmStatic
  fun isShowing(component: Component): Boolean = component.isShowing

  @JvmStatic
  fun getContextHelpForeground(): Color = Color(0x818594)
}
