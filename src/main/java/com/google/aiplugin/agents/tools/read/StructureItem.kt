package com.google.aiplugin.agents.tools.read

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNameIdentifierOwner

/** One declaration of a file's outline: its dotted path of names and its 1-based line range. */
data class StructureItem(val path: String, val lineRange: Pair<Int, Int>?) {
  companion object {
    /** The file's named declarations in text order, nested ones after their container. */
    fun getStructureItems(psiFile: PsiFile): List<StructureItem> {
      val text = psiFile.text
      fun line(offset: Int) = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' } + 1
      val items = mutableListOf<StructureItem>()
      fun visit(element: PsiElement, prefix: String) {
        for (child in element.children) {
          val name = (child as? PsiNameIdentifierOwner)?.takeIf { it.nameIdentifier != null }?.name
          if (name != null) {
            val path = if (prefix.isEmpty()) name else "$prefix.$name"
            items.add(StructureItem(path, line(child.textRange.startOffset) to line(child.textRange.endOffset)))
            visit(child, path)
          } else {
            visit(child, prefix)
          }
        }
      }
      visit(psiFile, "")
      return items
    }
  }
}
