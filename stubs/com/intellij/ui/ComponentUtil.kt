// Stands in for the IntelliJ Platform (com.intellij.ui.ComponentUtil): Swing component look-ups.
package com.intellij.ui

import java.awt.Component
import java.awt.Container
import java.awt.KeyboardFocusManager
import java.awt.Window

object ComponentUtil {
  /** Every component of [cls] in [parent]'s tree, [parent] included, depth first. */
  @JvmStatic
  fun <T : Component> findComponentsOfType(parent: Component?, cls: Class<T>): List<T> {
    val found = mutableListOf<T>()
    fun walk(c: Component) {
      if (cls.isInstance(c)) found += cls.cast(c)
      if (c is Container) c.components.forEach(::walk)
    }
    parent?.let(::walk)
    return found
  }

  @JvmStatic
  fun getActiveWindow(): Window? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow ?: Window.getWindows().firstOrNull { it.isActive || it.isShowing }
}
