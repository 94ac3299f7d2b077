package com.android.studio.ml.bot.action

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement

/** Finds the code an editor action works on: the selection, or the element around the caret. */
open class CodeSelectionExtractor {
  /**
   * The innermost element of [psiFile] around the selection (or the caret, without one) that
   * [predicate] accepts; null when none does.
   */
  fun closestPsiElementInSelection(
    psiFile: PsiFile,
    selectionModel: SelectionModel,
    predicate: (PsiElement) -> Boolean,
  ): PsiElement? {
    // The whitespace at the ends of the selection (a whole line's indent) is not part of the code selected.
    val text = psiFile.text
    var start = selectionModel.selectionStart
    var end = selectionModel.selectionEnd
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    return elementsAround(psiFile, TextRange(start, end)).firstOrNull(predicate)
  }

  /** The selected text, or the current line's when nothing is selected; null when it is blank. */
  fun getApplicableCodeFrom(editor: Editor): String? {
    val selected = editor.selectionModel.selectedText
    if (!selected.isNullOrBlank()) return selected
    val document = editor.document
    val line = document.getLineNumber(editor.caretModel.offset)
    return document.text.substring(document.getLineStartOffset(line), document.getLineEndOffset(line)).takeIf { it.isNotBlank() }
  }

  /** The innermost declaration around the selection or caret, to gather context from. */
  fun extractSurroundingPsiElement(editor: Editor): PsiElement? {
    val project = editor.project ?: return null
    val file = editor.virtualFile ?: FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    val range = CodeSelectionUtils.getSelectionRange(editor) ?: TextRange(editor.caretModel.offset, editor.caretModel.offset)
    return elementsAround(psiFile, range).firstOrNull { it !is PsiFile && it is PsiNamedElement }
  }

  /** The elements containing [range], innermost first. */
  private fun elementsAround(psiFile: PsiFile, range: TextRange): Sequence<PsiElement> {
    var element: PsiElement = psiFile
    val path = mutableListOf<PsiElement>(psiFile)
    while (true) {
      element = element.children.firstOrNull { it.textRange.contains(range) } ?: break
      path.add(element)
    }
    return path.asReversed().asSequence()
  }

  companion object {
    private val shared = CodeSelectionExtractor()

    @JvmStatic fun getInstance(mimeType: MimeType): CodeSelectionExtractor = shared
  }
}
