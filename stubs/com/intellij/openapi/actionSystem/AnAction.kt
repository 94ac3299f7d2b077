// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnAction: a user action.
package com.intellij.openapi.actionSystem

abstract class AnAction(text: String? = null) {
  var templateText: String? = text
}
