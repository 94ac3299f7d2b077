// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Panel: a form
// built row by row.
package com.intellij.ui.dsl.builder

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row
}
