// Stands in for the IDE's PSI com.intellij.psi.search.PsiSearchHelper: finds files containing a word
// by reading the project's files in the scope (there is no word index).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor

class PsiSearchHelper private constructor(private val project: Project) {
  /** Hands each file in [scope] holding [word] as a whole word to [processor]; false once it stopped. */
  fun processAllFilesWithWord(word: String, scope: GlobalSearchScope, processor: Processor<in PsiFile>, caseSensitively: Boolean): Boolean {
    val pattern = Regex("(?<![\\w$])${Regex.escape(word)}(?![\\w$])", if (caseSensitively) emptySet() else setOf(RegexOption.IGNORE_CASE))
    return ProjectFileIndex.getInstance(project).iterateContent { file ->
      if (file.isDirectory || !scope.contains(file)) return@iterateContent true
      val psi = PsiManager.getInstance(project).findFile(file) ?: return@iterateContent true
      !pattern.containsMatchIn(psi.text) || processor.process(psi)
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiSearchHelper = PsiSearchHelper(project)
  }
}
