// Stand-in for the IntelliJ Platform's com.intellij.psi.codeStyle.SuggestedNameInfo: names offered
// for an element, told when one is chosen.
package com.intellij.psi.codeStyle

abstract class SuggestedNameInfo(@JvmField val names: Array<String>) {
  /** Called with the name the user chose. */
  open fun nameChosen(name: String) {}
}
