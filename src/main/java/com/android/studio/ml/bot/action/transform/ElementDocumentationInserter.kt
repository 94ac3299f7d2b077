package com.android.studio.ml.bot.action.transform

import com.android.tools.idea.studiobot.MimeType
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.PlainDeclaration

/**
 * Documentation comments (KDoc, Javadoc) of declarations: which can have one, the one they have,
 * and the file text with a new one in place.
 */
class ElementDocumentationInserter private constructor() {
  /** Classes, functions and properties can be documented; their parameters and locals cannot. */
  fun isDocumentable(element: PsiElement): Boolean =
    element is PlainDeclaration && element.kind != PlainDeclaration.Kind.TYPEALIAS &&
      element.javaClass.simpleName != "KtParameter" && !isLocal(element)

  /** The `/** */` comment right before [element], or null. */
  fun getDocComment(element: PsiElement): String? {
    val fileText = element.containingFile?.text ?: return null
    val before = fileText.substring(0, element.textRange.startOffset).trimEnd()
    if (!before.endsWith("*/")) return null
    val start = before.lastIndexOf("/**")
    if (start < 0 || before.lastIndexOf("*/", before.length - 3) > start) return null
    return before.substring(start)
  }

  /**
   * The text of [element]'s file with [comment] as its documentation: in place of the comment it
   * had, else on the lines before it, indented like it.
   */
  fun insertDocComment(element: PsiElement, comment: String): String {
    val fileText = element.containingFile!!.text
    val start = element.textRange.startOffset
    val lineStart = fileText.lastIndexOf('\n', start - 1) + 1
    val indent = fileText.substring(lineStart, start).takeWhile { it == ' ' || it == '\t' }
    val indented = comment.trim().lines().joinToString("\n") { line -> indent + line.trim().let { if (it.startsWith("*")) " $it" else it } }
    val existing = getDocComment(element)
    return if (existing != null) {
      val commentStart = fileText.lastIndexOf(existing, start)
      val commentLineStart = fileText.lastIndexOf('\n', commentStart - 1) + 1
      fileText.substring(0, commentLineStart) + indented + "\n" + fileText.substring(lineStart)
    } else {
      fileText.substring(0, lineStart) + indented + "\n" + fileText.substring(lineStart)
    }
  }

  private fun isLocal(element: PlainDeclaration): Boolean =
    element.containers.any { it.kind == PlainDeclaration.Kind.METHOD }

  companion object {
    private val shared = ElementDocumentationInserter()

    /** The inserter for [mimeType]: Kotlin and Java have documentation comments, others none. */
    fun getInstance(mimeType: MimeType): ElementDocumentationInserter? =
      shared.takeIf { mimeType == MimeType.KOTLIN || mimeType == MimeType.JAVA }
  }
}
