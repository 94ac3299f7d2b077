// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.actions.OptimizeImportsProcessor: puts a
// file's import lines together at the top of its import list, without repeats, in order.
package com.intellij.codeInsight.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile

class OptimizeImportsProcessor(private val project: Project, private val file: PsiFile) {
  fun run() {
    val documents = PsiDocumentManager.getInstance(project)
    val document = documents.getDocument(file) ?: return
    val lines = document.text.split("\n")
    val importLines = lines.withIndex().filter { it.value.trimStart().startsWith("import ") }
    if (importLines.isEmpty()) return
    val imports = importLines.map { it.value.trim() }.distinct().sorted()
    val first = importLines.first().index
    val rest = lines.filterIndexed { i, line -> i < first || !line.trimStart().startsWith("import ") }
    val result = rest.take(first) + imports + rest.drop(first)
    document.setText(result.joinToString("\n"))
    documents.commitDocument(document)
  }
}
