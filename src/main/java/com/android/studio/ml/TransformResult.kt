package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.intellij.openapi.util.UserDataHolderBase

/**
 * The file changes a transform proposes for [originalRequest]; providers keep their own data on it
 * as user data and in [metadata]. Results are compared by identity.
 */
class TransformResult(
  val originalRequest: TransformRequest,
  val query: String? = null,
  val slashCommand: TransformSlashCommand? = null,
  val modifiedFiles: List<ModifiedFile>,
  val regenerationCount: Int = 0,
  val metadata: Map<String, Any> = emptyMap(),
) : UserDataHolderBase() {
  /** The query as the diff's title shows it. */
  val displayQuery: String
    get() =
      query
        ?: when (originalRequest) {
          is TransformRequest.CustomTransform -> originalRequest.query
          is TransformRequest.SuggestedFixTransform -> originalRequest.query
          is TransformRequest.DocumentElement -> "Document element"
          is TransformRequest.IntegrateCodeBlock -> "Apply changes"
        }
}
