package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation.CodeChunk
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiNamedElement

/**
 * Kotlin and Java code blocks: split by the IDE's PSI into top-level fragments (imports, each class, each other
 * declaration, comments, statements), and offered for insertion at the caret, applying to the open file, a new
 * file or a scratch file.
 */
class JvmCodeBlockParser : CodeBlockParser {
  override val languages: List<MimeType> = listOf(MimeType.KOTLIN, MimeType.JAVA)

  override fun parse(
    response: String,
    conversationId: String,
    metadata: SmlMetadata,
    language: MimeType,
    project: Project,
    context: PsiElement?,
  ): CodeChunk {
    val file = PsiFileFactory.getInstance(project).createFileFromText(language.ideLanguage(), response)
    return CodeChunk(
      response,
      conversationId,
      metadata,
      language,
      fragments = fragments(file, language),
      actions =
        listOf(CodeBlockAction.INSERT_AT_CURSOR, CodeBlockAction.APPLY_CHANGES, CodeBlockAction.NEW_FILE, CodeBlockAction.SCRATCH_FILE),
    )
  }

  /** Consecutive lines of one top-level element, or of import lines, or of other statements, make one fragment. */
  private fun fragments(file: PsiFile, language: MimeType): List<CodeFragment> {
    val owners = file.children.mapNotNull { element -> typeOf(element)?.let { element to it } }
    val fragments = mutableListOf<CodeFragment>()
    val lines = StringBuilder()
    var key: Any? = null
    var type = CodeFragmentType.BLOCK
    fun flush() {
      if (lines.isNotBlank()) fragments += CodeFragment(language, type, lines.toString().trimEnd())
      lines.clear()
    }
    var offset = 0
    for (line in file.text.split('\n')) {
      val start = offset + line.length - line.trimStart().length
      offset += line.length + 1
      if (line.isNotBlank()) {
        val owner = owners.firstOrNull { (element) -> element.textRange.containsOffset(start) }
        val lineType =
          owner?.second ?: if (line.trimStart().startsWith("import ")) CodeFragmentType.IMPORTS else CodeFragmentType.BLOCK
        val lineKey = owner?.first ?: lineType
        if (lineKey != key) {
          flush()
          key = lineKey
          type = lineType
        }
      }
      lines.append(line).append('\n')
    }
    flush()
    return fragments
  }

  private fun typeOf(element: PsiElement): CodeFragmentType? =
    when (element) {
      is PsiComment -> CodeFragmentType.COMMENT
      is PsiClass -> CodeFragmentType.CLASS
      is PsiNamedElement -> CodeFragmentType.DECLARATION
      else -> null
    }
}
