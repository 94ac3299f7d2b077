// Stand-in for the IntelliJ Platform's code analysis (com.intellij.codeInsight.daemon.impl.
// DaemonCodeAnalyzerImpl): plain checks of Kotlin and Java text. Errors: brackets that don't
// match and unterminated string literals; weak warnings: private declarations never used in the
// file.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.PlainPsiFile

/**
 * Computes its findings afresh from the document text on each call and gives an empty list for any
 * file that is not .kt, .kts or .java or that has no plain PSI, unlike the IntelliJ Platform,
 * whose getHighlights reads the highlights the background analysis has already stored in the
 * document's markup.
 */
object DaemonCodeAnalyzerImpl {
  @JvmStatic
  fun getHighlights(document: Document, minSeverity: HighlightSeverity?, project: Project): List<HighlightInfo> {
    val file = FileDocumentManager.getInstance().getFile(document) ?: return emptyList()
    val psi = PsiManager.getInstance(project).findFile(file) as? PlainPsiFile ?: return emptyList()
    if (file.extension !in setOf("kt", "kts", "java")) return emptyList()
    val text = document.text
    val result = bracketErrors(text) + unusedPrivates(psi, text)
    return result.filter { minSeverity == null || it.severity >= minSeverity }.sortedBy { it.startOffset }
  }

  private fun bracketErrors(text: String): List<HighlightInfo> {
    val errors = mutableListOf<HighlightInfo>()
    val stack = ArrayDeque<Pair<Char, Int>>()
    val pairs = mapOf(')' to '(', ']' to '[', '}' to '{')
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
        text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 1 }
        c == '"' || c == '\'' -> {
          val triple = text.startsWith("\"\"\"", i)
          val close = if (triple) text.indexOf("\"\"\"", i + 3) else endOfLiteral(text, i, c)
          if (close < 0) {
            errors.add(HighlightInfo(HighlightSeverity.ERROR, i, i + 1, "Unterminated literal"))
            i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
          } else {
            i = if (triple) close + 2 else close
          }
        }
        c == '(' || c == '[' || c == '{' -> stack.addLast(c to i)
        c in pairs -> {
          if (stack.lastOrNull()?.first == pairs[c]) stack.removeLast()
          else errors.add(HighlightInfo(HighlightSeverity.ERROR, i, i + 1, "Unexpected '$c'"))
        }
      }
      i++
    }
    stack.forEach { (c, at) -> errors.add(HighlightInfo(HighlightSeverity.ERROR, at, at + 1, "Unclosed '$c'")) }
    return errors
  }

  private fun endOfLiteral(text: String, start: Int, quote: Char): Int {
    var i = start + 1
    while (i < text.length && text[i] != '\n') {
      if (text[i] == '\\') i++ else if (text[i] == quote) return i
      i++
    }
    return -1
  }

  private fun unusedPrivates(psi: PlainPsiFile, text: String): List<HighlightInfo> =
    psi.declarations
      .filter { Regex("\\bprivate\\b").containsMatchIn(text.substring(it.textRange.startOffset, it.nameRange.startOffset)) }
      .filter { d -> Regex("\\b${Regex.escape(d.name)}\\b").findAll(text).count() == 1 }
      .map { HighlightInfo(HighlightSeverity.WEAK_WARNING, it.nameRange.startOffset, it.nameRange.endOffset, "'${it.name}' is never used") }
}
