package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PlainDeclaration
import com.intellij.psi.impl.PlainPsiFile
import com.intellij.psi.search.GlobalSearchScope

/** Whether the symbol has a qualifier (`a.B`, `B#c`). */
internal fun String.isQualifiedName(): Boolean = contains('.') || contains('#')

/** The qualifier and the short name: `a.B#c` gives `a.B` and `c`. */
internal fun String.splitQualifiedName(): Pair<String, String> {
  val i = lastIndexOfAny(charArrayOf('.', '#'))
  return if (i < 0) "" to this else substring(0, i) to substring(i + 1)
}

/** Whether the qualified name [fqName] is [symbol] or ends with it, ignoring case and `#` vs `.`. */
internal fun qualifiedNamesMatch(fqName: String, symbol: String): Boolean {
  val fq = fqName.replace('#', '.').lowercase()
  val s = symbol.replace('#', '.').lowercase()
  return fq == s || fq.endsWith(".$s")
}

/** Whether this declaration is named exactly [symbol] (its short or qualified name). */
internal fun PsiElement.isExactMatch(symbol: String): Boolean {
  val declaration = this as? PlainDeclaration ?: return false
  return declaration.name == symbol || qualifiedNamesMatch(declaration.qualifiedName, symbol) &&
    declaration.name == symbol.splitQualifiedName().second
}

/** The scopes to search, nearest first: the module's, then the project's. */
internal fun moduleScopesInProject(project: Project, module: Module?): List<GlobalSearchScope> = listOf(GlobalSearchScope.projectScope(project))

/** The classes named [symbol] (its short name; a qualified symbol must match the qualified name). */
internal fun findClasses(project: Project, symbol: String, scope: GlobalSearchScope, flexible: Boolean, maxResults: Int): List<PsiElement> =
  declarations(project, scope, symbol, flexible) { it.kind == PlainDeclaration.Kind.CLASS || it.kind == PlainDeclaration.Kind.TYPEALIAS }
    .take(maxResults)

/** The functions, properties and fields named [symbol]. */
internal fun findSymbols(project: Project, symbol: String, scope: GlobalSearchScope, flexible: Boolean, maxResults: Int): List<PsiElement> =
  declarations(project, scope, symbol, flexible) { it.kind == PlainDeclaration.Kind.METHOD || it.kind == PlainDeclaration.Kind.FIELD }
    .take(maxResults)

private fun declarations(project: Project, scope: GlobalSearchScope, symbol: String, flexible: Boolean, kind: (PlainDeclaration) -> Boolean): List<PlainDeclaration> {
  val (qualifier, shortName) = if (symbol.isQualifiedName()) symbol.splitQualifiedName() else "" to symbol
  val result = mutableListOf<PlainDeclaration>()
  ProjectFileIndex.getInstance(project).iterateContent { file ->
    if (!file.isDirectory && scope.contains(file) && file.extension in setOf("kt", "kts", "java")) {
      val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile
      psi?.declarations?.filterTo(result) { d ->
        kind(d) &&
          (if (flexible) d.name.contains(shortName, ignoreCase = true) else d.name.equals(shortName, ignoreCase = true)) &&
          (qualifier.isEmpty() || qualifiedNamesMatch(d.qualifiedName, symbol))
      }
    }
    true
  }
  return result
}
