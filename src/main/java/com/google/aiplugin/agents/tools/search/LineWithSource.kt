package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * The 1-based line of [offset] in [file] and its text cut to [textLength] characters, with the
 * lines around it: [before] and [after] lines, each defaulting to [context]. Null if the offset is
 * outside the text.
 */
internal fun lineWithSource(file: PsiFile, offset: Int, context: Int, before: Int, after: Int, textLength: Int): Pair<Int, String>? {
  val text = file.text
  if (offset < 0 || offset > text.length) return null
  val lines = text.lines()
  val line = text.substring(0, offset).count { it == '\n' }
  val from = (line - (if (before > 0) before else context)).coerceAtLeast(0)
  val to = (line + (if (after > 0) after else context)).coerceAtMost(lines.lastIndex)
  val shown = (from..to).joinToString("\n") { lines[it].take(textLength) }
  return (line + 1) to shown
}

/** The line of this element's start and its text, with the lines around it (see [lineWithSource]). */
internal fun PsiElement.lineWithSource(context: Int, before: Int, after: Int, maxLineLength: Int): Pair<Int, String>? {
  val file = containingFile ?: return null
  return lineWithSource(file, textRange.startOffset, context, before, after, maxLineLength)
}
