// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Cell: one
// component of a form row.
package com.intellij.ui.dsl.builder

import javax.swing.JComponent

interface Cell<out T : JComponent> {
  val component: T
}
