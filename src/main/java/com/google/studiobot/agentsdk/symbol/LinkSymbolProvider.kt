package com.google.studiobot.agentsdk.symbol

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Finds the declarations a `file://symbol://NAME` link in an agent answer points at. */
interface LinkSymbolProvider {
  fun findSymbols(project: Project, name: String): List<PsiElement>

  companion object {
    val EP_NAME: ExtensionPointName<LinkSymbolProvider> = ExtensionPointName("com.google.studiobot.agentsdk.linkSymbolProvider")

    /** The declarations named [name] that the registered providers find. */
    fun getSymbols(project: Project, name: String): List<PsiElement> =
      EP_NAME.extensionList.flatMap { it.findSymbols(project, name) }.distinct()
  }
}
