/*
 * Writes a documentation comment for the selected code and puts it before that code. transform,
 * refine and regenerate all call document, which asks the model with a fixed KDoc or Javadoc
 * instruction. It shapes the reply into a comment with the selection's indent, then replaces the
 * element's existing doc comment or else inserts the new one.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_DATA
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.relativePathOrFileName
import com.android.tools.idea.studiobot.mimetype.isKotlin
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes (or rewrites) the documentation comment of the selected element: the model writes the comment, which is
 * put above the element in place of the comment it had.
 */
class AidaDocumentTransforms(private val model: AidaTransformModel) {
  suspend fun transform(request: TransformRequest.DocumentElement, project: Project): TransformResult =
    document(request, project, query(request), 0)

  /**
   * The user's words follow the base instruction on a new line; the regeneration count stays the
   * same.
   */
  suspend fun refine(query: String, previousResult: TransformResult, request: TransformRequest.DocumentElement): TransformResult =
    document(request, projectOf(previousResult), "${query(request)}\n$query", previousResult.regenerationCount)

  suspend fun regenerate(previousResult: TransformResult, request: TransformRequest.DocumentElement): TransformResult =
    document(request, projectOf(previousResult), query(request), previousResult.regenerationCount + 1)

  private fun query(request: TransformRequest.DocumentElement): String {
    // The first file's language alone picks the style; anything not Kotlin gets Javadoc.
    val kind = if (request.files.first().language.isKotlin()) "KDoc" else "Javadoc"
    return "Write the $kind comment of the selected code. Only output the comment itself."
  }

  private suspend fun document(request: TransformRequest.DocumentElement, project: Project, query: String, regenerationCount: Int): TransformResult {
    val file = request.files.first()
    val content = readAction { file.content() }
    val range = file.selection(content)
    val element = range.substring(content)
    val path = file.file.relativePathOrFileName(project)
    val generation =
      withContext(Dispatchers.IO) { model.generate(query, file.language, listOf(SourceCodeFile(content, element, path))) }
    // lastIndexOf gives -1 on the first line, so lineStart is 0. With 'a\n  fun f()' and the
    // selection at 4, lineStart is 2 and the indent is two spaces.
    val lineStart = content.lastIndexOf('\n', range.startOffset - 1) + 1
    // Only leading whitespace counts, so code before the selection on its line is not copied into
    // the indent.
    val indent = content.substring(lineStart, range.startOffset).takeWhile { it == ' ' || it == '\t' }
    val comment = docComment(codeOf(generation.text), indent)
    // The element's own comment (inside its range, or on the lines just above it) is replaced.
    val ownComment = Regex("^/\\*\\*.*?\\*/\\s*", RegexOption.DOT_MATCHES_ALL).find(element)
    // Matches a doc comment followed only by whitespace up to the selection; the lookahead stops a
    // match from crossing an earlier comment's end.
    val above = Regex("/\\*\\*(?:(?!\\*/).)*\\*/\\s*$", RegexOption.DOT_MATCHES_ALL).find(content.substring(0, range.startOffset))
    val newContent =
      when {
        // Replaced through the comment's trailing whitespace, which the appended indent restores.
        ownComment != null -> content.replaceRange(range.startOffset, range.startOffset + ownComment.range.last + 1, "$comment\n$indent")
        above != null -> content.replaceRange(above.range.first, range.startOffset, "$comment\n$indent")
        else -> content.replaceRange(range.startOffset, range.startOffset, "$comment\n$indent")
      }
    return TransformResult(
      originalRequest = request,
      query = query,
      modifiedFiles = if (newContent == content) emptyList() else listOf(ModifiedFile.EditedFile(file.file, newContent)),
      regenerationCount = regenerationCount,
      metadata = mapOf("SML_METADATA" to generation.metadata),
    ).also { it.putUserData(AIDA_TRANSFORM_DATA, AidaTransformService.AidaTransformData(project, query, comment, file.language, null)) }
  }

  /** The reply as a documentation comment: kept when it is one, else its lines wrapped in one. */
  private fun docComment(reply: String, indent: String): String {
    val text = reply.trim()
    // A reply already shaped as a comment is reindented, with one space added before inner lines
    // that start with '*'.
    if (text.startsWith("/**") && text.endsWith("*/")) return text.lines().joinToString("\n$indent") { it.trim().let { l -> if (l.startsWith("*")) " $l" else l } }
    val lines = text.lines().map { it.trim() }
    return if (lines.size == 1) "/** ${lines[0]} */" else (listOf("/**") + lines.map { " * $it".trimEnd() } + " */").joinToString("\n$indent")
  }
}
