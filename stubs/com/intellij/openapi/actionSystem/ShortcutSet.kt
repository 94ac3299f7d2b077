// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ShortcutSet.
package com.intellij.openapi.actionSystem

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}
