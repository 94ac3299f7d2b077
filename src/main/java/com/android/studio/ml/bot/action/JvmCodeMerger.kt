package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.intellij.psi.PsiFile

/**
 * Merges the code of an answer into a Kotlin or Java file: a declaration of the block replaces the file's
 * declaration of the same name (or, with docsOnly, lends it only its doc comment).
 */
class JvmCodeMerger {
  /** The text the file would have after the merge. */
  data class MergedDocument(val text: String)

  /** The merged file, or null when the file has no declaration the block's first declaration names. */
  fun mergeBlock(chunk: SmlConversation.CodeChunk, psiFile: PsiFile, docsOnly: Boolean): MergedDocument? {
    val fileText = psiFile.text
    val block = chunk.text.trimIndent()
    val name = DECLARATION.find(block)?.groupValues?.get(2) ?: return null
    val target = findDeclaration(fileText, name) ?: return null
    val source = findDeclaration(block, name) ?: return null
    val replacement =
      if (docsOnly) {
        val doc = DOC_COMMENT.find(block.substring(0, source.first))?.value ?: return null
        val indent = fileText.substring(fileText.lastIndexOf('\n', target.first - 1) + 1, target.first)
        val existingDoc = DOC_COMMENT.findAll(fileText.substring(0, target.first)).lastOrNull()
          ?.takeIf { fileText.substring(it.range.last + 1, target.first).isBlank() }
        val start = existingDoc?.range?.first ?: target.first
        return MergedDocument(fileText.substring(0, start) + doc.trim() + "\n" + indent + fileText.substring(target.first))
      } else block.substring(source.first, source.last)
    return MergedDocument(fileText.substring(0, target.first) + replacement + fileText.substring(target.last))
  }

  /** The file with the block added at its end as a comment. */
  fun mergeBlockAsComment(chunk: SmlConversation.CodeChunk, psiFile: PsiFile): MergedDocument =
    MergedDocument(psiFile.text.trimEnd() + "\n\n/*\n" + chunk.text.trimEnd().replace("*/", "* /") + "\n*/\n")

  /** Where the declaration of [name] starts and ends (after its closing brace or line). */
  private fun findDeclaration(text: String, name: String): IntRange? {
    val match = Regex("""^[ \t]*(?:[\w@]+\s+)*(fun|class|interface|object|val|var|void|public|private)\b[^\n=(]*\b${Regex.escape(name)}\b""", RegexOption.MULTILINE)
      .find(text) ?: return null
    val start = match.range.first + (match.value.length - match.value.trimStart().length)
    val brace = text.indexOf('{', match.range.last).takeIf { it >= 0 && '\n' !in text.substring(match.range.last, it).trimEnd() }
      ?: return start..(text.indexOf('\n', match.range.last).takeIf { it >= 0 } ?: text.length)
    var depth = 0
    for (i in brace until text.length) {
      when (text[i]) {
        '{' -> depth++
        '}' -> if (--depth == 0) return start..(i + 1)
      }
    }
    return start..text.length
  }

  private companion object {
    val DECLARATION = Regex("""\b(fun|class|interface|object|void)\s+(?:<[^>]*>\s*)?(\w+)""")
    val DOC_COMMENT = Regex("""/\*\*.*?\*/""", RegexOption.DOT_MATCHES_ALL)
  }
}
