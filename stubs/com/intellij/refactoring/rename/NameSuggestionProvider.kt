// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.NameSuggestionProvider: the
// names a rename offers for an element, from the extensions of `com.intellij.nameSuggestionProvider`.
package com.intellij.refactoring.rename

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.SuggestedNameInfo

interface NameSuggestionProvider {
  /** Adds names for [element] to [result]; the info returned is told the chosen name. */
  fun getSuggestedNames(element: PsiElement, nameSuggestionContext: PsiElement?, result: MutableSet<String>): SuggestedNameInfo?

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<NameSuggestionProvider>("com.intellij.nameSuggestionProvider")

    /** The names every provider suggests for [element], in order. */
    @JvmStatic
    fun suggestNames(element: PsiElement, nameSuggestionContext: PsiElement?, result: MutableSet<String>): SuggestedNameInfo? {
      var info: SuggestedNameInfo? = null
      for (provider in EP_NAME.extensionList) {
        info = provider.getSuggestedNames(element, nameSuggestionContext, result) ?: info
      }
      return info
    }
  }
}
