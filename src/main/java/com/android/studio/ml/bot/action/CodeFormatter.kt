package com.android.studio.ml.bot.action

import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.codeStyle.CodeStyleManager

/** Formats code that was inserted into a file. */
interface CodeFormatter {
  /** Commits the document of [element]'s file and reformats the element, when there is one. */
  fun commitAndFormatElementIfNeeded(element: () -> PsiElement?)

  /** Reformats with the IDE's code style. */
  object Default : CodeFormatter {
    override fun commitAndFormatElementIfNeeded(element: () -> PsiElement?) {
      val target = element() ?: return
      val file = target.containingFile ?: return
      val documents = PsiDocumentManager.getInstance(target.project)
      documents.getDocument(file)?.let(documents::commitDocument)
      CodeStyleManager.getInstance(target.project).reformat(element() ?: return)
    }
  }
}
