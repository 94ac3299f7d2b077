// Stand-in for the IntelliJ Platform's com.intellij.find.findUsages: a handler finds an element's
// usages through ReferencesSearch.
package com.intellij.find.findUsages

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.usageView.UsageInfo
import com.intellij.util.Processor

class FindUsagesManager(private val project: Project) {
  /**
   * This stub always gives a plain handler and ignores forHighlightUsages, while the platform asks
   * its handler factories and returns null when none accepts the element.
   */
  fun getFindUsagesHandler(element: PsiElement, forHighlightUsages: Boolean): FindUsagesHandler? = FindUsagesHandler(element)
}

open class FindUsagesOptions(val project: Project?) {
  var searchScope: GlobalSearchScope? = null
  var isUsages: Boolean = true
}

open class FindUsagesHandler(val psiElement: PsiElement) {
  open val primaryElements: Array<PsiElement> get() = arrayOf(psiElement)
  open val secondaryElements: Array<PsiElement> get() = emptyArray()

  open fun getFindUsagesOptions(dataContext: Any?): FindUsagesOptions = FindUsagesOptions(psiElement.project)

  open fun processElementUsages(element: PsiElement, processor: Processor<in UsageInfo>, options: FindUsagesOptions): Boolean =
    ReferencesSearch.search(element, options.searchScope).forEach(Processor { ref -> processor.process(UsageInfo(ref.element)) })
}
