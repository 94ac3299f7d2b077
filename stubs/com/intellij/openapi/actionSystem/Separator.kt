// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Separator.
package com.intellij.openapi.actionSystem

class Separator @JvmOverloads constructor(val text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val instance = Separator()

    @JvmStatic fun getInstance(): Separator = instance

    @JvmStatic fun create(): Separator = instance

    @JvmStatic fun create(text: String?): Separator = Separator(text)
  }
}
