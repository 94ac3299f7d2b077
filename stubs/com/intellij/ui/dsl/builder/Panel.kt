// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Panel: a form built row by row
// (standin.ide.Forms lays it out in Swing).
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JLabel

interface Panel {
  fun row(label: String, init: Row.() -> Unit): Row

  fun row(label: JLabel? = null, init: Row.() -> Unit): Row

  fun group(title: String? = null, indent: Boolean = true, init: Panel.() -> Unit): Row

  fun collapsibleGroup(title: String, indent: Boolean = true, init: Panel.() -> Unit): CollapsibleRow

  fun buttonsGroup(title: String? = null, indent: Boolean = title != null, init: Panel.() -> Unit): ButtonsGroup

  fun indent(init: Panel.() -> Unit): RowsRange

  fun rowsRange(init: Panel.() -> Unit): RowsRange

  fun separator(): Row

  fun panel(init: Panel.() -> Unit): Panel

  fun onApply(callback: () -> Unit): Panel

  fun onReset(callback: () -> Unit): Panel

  fun onIsModified(callback: () -> Boolean): Panel

  /** Lays the panel out in the row's space ([AlignX.FILL]: all of its width). */
  fun align(align: Align): Panel

  /** Shows the panel's rows only while [property] is true. */
  fun visibleIf(property: ObservableProperty<Boolean>): Panel
}

/** Builds a form; its bound values are read in at once. */
fun panel(init: Panel.() -> Unit): DialogPanel = standin.ide.Forms.build(init)
