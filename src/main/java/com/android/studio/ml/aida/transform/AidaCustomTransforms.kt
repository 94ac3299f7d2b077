package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.AIDA_TRANSFORM_DATA
import com.android.studio.ml.aida.transform.AidaTransformService.Companion.relativePathOrFileName
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A free-form transform of the selected code (or the whole file without a selection): the model's code replaces
 * the selection.
 */
class AidaCustomTransforms(private val model: AidaTransformModel) {
  suspend fun transform(request: TransformRequest.CustomTransform, project: Project): TransformResult =
    replaceSelection(model, request, request.files, request.query, project, previous = null)

  suspend fun refine(query: String, previousResult: TransformResult, request: TransformRequest.CustomTransform): TransformResult =
    replaceSelection(model, request, request.files, query, projectOf(previousResult), previousResult)

  suspend fun regenerate(previousResult: TransformResult, request: TransformRequest.CustomTransform): TransformResult =
    replaceSelection(model, request, request.files, request.query, projectOf(previousResult), null, previousResult.regenerationCount + 1)
}

internal fun projectOf(result: TransformResult): Project = requireNotNull(result.getUserData(AIDA_TRANSFORM_DATA)).project

/** The selection of the file's first caret, or the whole file. */
internal fun FileContext.selection(content: String): TextRange =
  selectedRanges.firstOrNull()?.selectionRange?.takeUnless { it.isEmpty } ?: TextRange(0, content.length)

/** The code in the model's reply: the inside of its first fenced block, or the whole reply. */
internal fun codeOf(reply: String): String {
  val fenced = Regex("```[\\w+-]*\\n(.*?)\\n?```", RegexOption.DOT_MATCHES_ALL).find(reply)
  return fenced?.groupValues?.get(1) ?: reply.trim('\n')
}

/**
 * Asks the model for new code for the selection of the first file (for a refinement: [query] applied to the
 * previous result's code) and returns the file with it in place.
 */
internal suspend fun replaceSelection(
  model: AidaTransformModel,
  request: TransformRequest,
  files: List<FileContext>,
  query: String,
  project: Project,
  previous: TransformResult?,
  regenerationCount: Int = previous?.regenerationCount ?: 0,
): TransformResult {
  val file = files.first()
  val content = readAction { file.content() }
  val range = file.selection(content)
  val previousCode = previous?.getUserData(AIDA_TRANSFORM_DATA)?.generatedContent
  val selected = previousCode ?: range.substring(content)
  val path = file.file.relativePathOrFileName(project)
  val generation =
    withContext(Dispatchers.IO) { model.generate(query, file.language, listOf(SourceCodeFile(content, selected, path))) }
  val code = codeOf(generation.text)
  val newContent = content.replaceRange(range.startOffset, range.endOffset, code)
  return TransformResult(
    originalRequest = request,
    query = query,
    modifiedFiles = if (newContent == content) emptyList() else listOf(ModifiedFile.EditedFile(file.file, newContent)),
    regenerationCount = regenerationCount,
    metadata = mapOf("SML_METADATA" to generation.metadata),
  ).also { it.putUserData(AIDA_TRANSFORM_DATA, AidaTransformService.AidaTransformData(project, query, code, file.language, null)) }
}
