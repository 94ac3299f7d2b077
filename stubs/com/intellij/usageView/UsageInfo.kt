// Stand-in for the IntelliJ Platform's com.intellij.usageView.UsageInfo: one found range of a file
// or one PSI element.
package com.intellij.usageView

import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiFileRange

open class UsageInfo(val element: PsiElement?, private val startOffset: Int, private val endOffset: Int) {
  constructor(element: PsiElement) : this(element, 0, element.textLength)

  val file: PsiFile? get() = element?.containingFile

  val virtualFile: VirtualFile? get() = file?.virtualFile

  /** The range within [element]. */
  val rangeInElement: TextRange get() = TextRange(startOffset, endOffset)

  /** The range in the file, with the file as its element. */
  val psiFileRange: SmartPsiFileRange?
    get() {
      val psiFile = file ?: return null
      val base = element?.textRange?.startOffset ?: 0
      return SmartPsiFileRange(psiFile, TextRange(base + startOffset, base + endOffset))
    }

  val segment: TextRange? get() = psiFileRange?.range

  val navigationOffset: Int get() = (element?.textRange?.startOffset ?: 0) + startOffset

  val isNonCodeUsage: Boolean get() = false

  val isValid: Boolean get() = element?.isValid == true
}
