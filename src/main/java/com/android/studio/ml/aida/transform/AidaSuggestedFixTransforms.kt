/*
 * Applies the model's suggested fix to the selection through the shared replaceSelection path.
 * transform starts from the request's query, and refine sends new words along with the previous
 * result's code. regenerate repeats the original query on the selection read again from the file
 * and adds one to the regeneration count.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.intellij.openapi.project.Project

/** A fix the model suggests for the selected code, described by the request's query. */
class AidaSuggestedFixTransforms(private val model: AidaTransformModel) {
  suspend fun transform(request: TransformRequest.SuggestedFixTransform, project: Project): TransformResult =
    replaceSelection(model, request, request.files, request.query, project, previous = null)

  suspend fun refine(query: String, previousResult: TransformResult, request: TransformRequest.SuggestedFixTransform): TransformResult =
    replaceSelection(model, request, request.files, query, projectOf(previousResult), previousResult)

  suspend fun regenerate(previousResult: TransformResult, request: TransformRequest.SuggestedFixTransform): TransformResult =
    replaceSelection(model, request, request.files, request.query, projectOf(previousResult), null, previousResult.regenerationCount + 1)
}
