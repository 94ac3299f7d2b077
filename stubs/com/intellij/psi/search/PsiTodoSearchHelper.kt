// Stand-in for the IntelliJ Platform's com.intellij.psi.search.PsiTodoSearchHelper: TODO items are
// the comments of the project's files whose text holds the IDE's default patterns (TODO, FIXME).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor

/** One TODO item: from its pattern word to the end of its comment line. */
class TodoItem(val file: PsiFile, val textRange: TextRange)

class PsiTodoSearchHelper private constructor(private val project: Project) {
  /** Hands each project file holding a TODO item to [processor] until it returns false. */
  fun processFilesWithTodoItems(processor: Processor<PsiFile>) {
    val psiManager = PsiManager.getInstance(project)
    ProjectFileIndex.getInstance(project).iterateContent { vf ->
      if (vf.isDirectory) return@iterateContent true
      val psi = psiManager.findFile(vf) ?: return@iterateContent true
      if (findTodoItems(psi).isEmpty()) true else processor.process(psi)
    }
  }

  fun findTodoItems(file: PsiFile): Array<TodoItem> {
    val text = file.text
    val items = mutableListOf<TodoItem>()
    fun visit(element: PsiElement) {
      if (element is PsiComment) {
        val range = element.textRange
        for (match in PATTERN.findAll(text.substring(range.startOffset, range.endOffset))) {
          val start = range.startOffset + match.range.first
          val lineEnd = text.indexOf('\n', start).let { if (it < 0 || it > range.endOffset) range.endOffset else it }
          items += TodoItem(file, TextRange(start, lineEnd))
        }
      }
      element.children.forEach(::visit)
    }
    visit(file)
    return items.toTypedArray()
  }

  companion object {
    private val PATTERN = kotlin.text.Regex("\\b(TODO|FIXME)\\b", kotlin.text.RegexOption.IGNORE_CASE)

    @JvmStatic fun getInstance(project: Project): PsiTodoSearchHelper = PsiTodoSearchHelper(project)
  }
}
