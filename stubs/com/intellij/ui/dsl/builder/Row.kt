// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Row: one row of a
// form.
package com.intellij.ui.dsl.builder

import javax.swing.JComponent

interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>
}
