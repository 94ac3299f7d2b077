// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogPanel: a form whose bound values are applied,
// reset and compared through the callbacks its builder registered.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

open class DialogPanel @JvmOverloads constructor(layout: LayoutManager? = null) : JPanel(layout) {
  val applyCallbacks = CopyOnWriteArrayList<() -> Unit>()
  val resetCallbacks = CopyOnWriteArrayList<() -> Unit>()
  val isModifiedCallbacks = CopyOnWriteArrayList<() -> Boolean>()
  var preferredFocusedComponent: JComponent? = null

  fun apply() = applyCallbacks.forEach { it() }

  fun reset() = resetCallbacks.forEach { it() }

  val isModified: Boolean
    get() = isModifiedCallbacks.any { it() }
}
