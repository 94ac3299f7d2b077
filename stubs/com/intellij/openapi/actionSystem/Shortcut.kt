// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Shortcut.
package com.intellij.openapi.actionSystem

abstract class Shortcut {
  abstract val isKeyboard: Boolean
}
