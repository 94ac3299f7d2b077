package com.google.studiobot.agentsdk.symbol

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Finds the declarations a `file://symbol://NAME` link in an agent answer points at. */
interface LinkSymbolProvider {
  /** Whether [name] names a declaration in the project (and, with [includeLibraries], its libraries). */
  suspend fun symbolExists(project: Project, name: String, includeLibraries: Boolean): Boolean

  /** The declarations [name] names: a short name, `pkg.Class`, `Class#member`, `@Annotation`, `name()`. */
  fun getSymbols(project: Project, name: String, includeLibraries: Boolean): List<PsiElement>

  fun getSymbol(project: Project, name: String, includeLibraries: Boolean): PsiElement? =
    getSymbols(project, name, includeLibraries).firstOrNull()

  companion object {
    val EP_NAME: ExtensionPointName<LinkSymbolProvider> = ExtensionPointName("com.google.studiobot.agentsdk.linkSymbolProvider")

    private val METHOD_SUFFIX = Regex("""\([^()]*\)$""")
    private val QUALIFIED_NAME = Regex("""[A-Za-z_$][\w$]*(?:[.#][A-Za-z_$][\w$]*)+""")

    /** The declarations named [name] that the registered providers find, libraries included. */
    fun getSymbols(project: Project, name: String): List<PsiElement> =
      EP_NAME.extensionList.flatMap { it.getSymbols(project, name, true) }.distinct()

    /** Whether [name] ends in a call's parentheses, as `foo()` or `foo(Int)`. */
    fun hasMethodSuffix(name: String): Boolean = METHOD_SUFFIX.containsMatchIn(name)

    /** [name] without its trailing parentheses. */
    fun stripMethodSuffix(name: String): String = name.replace(METHOD_SUFFIX, "")

    /** Whether [name] is identifiers joined by `.` or `#`, as `pkg.Class` or `Class#member`. */
    fun isFullyQualifiedName(name: String): Boolean = QUALIFIED_NAME.matches(name)
  }
}
