package com.android.studio.ml

import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.Project

/**
 * What a model provider can do to code beyond chatting: transform code in the editor (custom
 * instructions, documentation), refine and regenerate a result, and integrate answers' code blocks
 * into files.
 */
interface TransformService {
  enum class Feature {
    GENERATE_CODE,
    CUSTOM_TRANSFORMATION,
    DOCUMENT_ELEMENT,
    REFINE_TRANSFORMATION,
    REGENERATE_TRANSFORMATION,
    SLASH_COMMAND,
    CUSTOM_SLASH_COMMAND,
  }

  /** Whether this service can do [feature]; nothing by default. */
  fun supportsFeature(feature: Feature): Boolean = false

  /** Whether this service transforms code in [mimeType]. */
  fun supportsLanguage(mimeType: MimeType): Boolean = true

  /** The slash commands the transform prompt offers. */
  fun slashCommands(project: Project): List<TransformSlashCommand> = emptyList()

  /** Whether the user's quota for transforms is used up. */
  fun hasExceededQuota(): Boolean = false

  suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> =
    Result.failure(UnsupportedOperationException("This model provider transforms no code"))

  suspend fun refine(query: String, previousResult: TransformResult): Result<TransformResult> =
    Result.failure(UnsupportedOperationException("This model provider refines no transform"))

  suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> =
    Result.failure(UnsupportedOperationException("This model provider regenerates no transform"))

  /** Reports what the user did with the results of one transform session. */
  fun reportSession(transformSessionReport: TransformSessionReport) {}

  /** Whether [request]'s code block can be integrated now, or rolled back. Nothing can by default. */
  fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): IntegrateCodeBlockState =
    IntegrateCodeBlockState.DISABLED

  suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {}

  enum class IntegrateCodeBlockState {
    DISABLED,
    CAN_ACCEPT,
    CAN_ROLLBACK,
  }
}
