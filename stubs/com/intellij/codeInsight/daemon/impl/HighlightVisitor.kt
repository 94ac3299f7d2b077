// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.daemon.impl.HighlightVisitor: an
// extension that colours a file's elements by meaning (none are registered in the stand-in IDE).
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface HighlightVisitor {
  fun suitableForFile(file: PsiFile): Boolean

  fun visit(element: PsiElement)

  fun analyze(file: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: Runnable): Boolean

  fun clone(): HighlightVisitor

  companion object {
    @JvmField val EP_HIGHLIGHT_VISITOR: ProjectExtensionPointName<HighlightVisitor> = ProjectExtensionPointName("com.intellij.highlightVisitor")
  }
}
