package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/** A request to a provider's [TransformService]. */
sealed class TransformRequest {
  /** Integrate a code block of an answer into the project's files, by the file changes the backend sent. */
  data class IntegrateCodeBlock(
    val project: Project,
    val chunk: CodeBlock,
    val metadata: List<IntegrateCodeBlockMetadata>,
    val showDiff: Boolean = true,
    val backendSpecificData: Any? = null,
  ) : TransformRequest() {
    /** The code block: its text, its position among the answer's code blocks, and its language. */
    data class CodeBlock(val text: String, val index: Long, val language: MimeType?)
  }
}
