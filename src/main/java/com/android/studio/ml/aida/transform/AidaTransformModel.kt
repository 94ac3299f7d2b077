/*
 * Sends one blocking code generation request to the first-party server for a code transform. It
 * keeps only the first sample's text, together with the server's answer id as metadata for
 * feedback.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.AidaProtoUtils
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.prompts.Prompt
import java.util.UUID

/** The first-party server's code generation, as the code transforms use it. */
class AidaTransformModel(
  private val endpoint: () -> AidaEndpoint = { AidaEndpoint.getInstance() },
  private val sessionId: String = UUID.randomUUID().toString(),
) {
  /** The generated text for [userQuery] over [files], with the metadata naming the server's answer. */
  class Generation(val text: String, val metadata: SmlMetadata)

  fun generate(
    userQuery: String,
    language: MimeType,
    files: List<SourceCodeFile>,
    history: Prompt? = null,
    config: GenerationConfig = GenerationConfig(),
  ): Generation {
    /**
     * Each request carries this model's session id, so all generations of one instance share it.
     */
    val request = AidaProtoUtils.generateRequest(userQuery, language, files, config, history, sessionId, isTransformUseCase = true, blob = null)
    /**
     * Throws StatusRuntimeException on a non-2xx answer, through the endpoint's check.
     */
    val response = endpoint().conversationServiceStub.generateCode(request)
    /**
     * With no samples, the text is empty rather than an error.
     */
    val text = response.samples.firstOrNull()?.generationString.orEmpty()
    return Generation(text, SmlMetadata(modelProviderId = "com.android.studio.ml.AidaModel", traceId = response.metadata.rpcGlobalId, isFeedbackSupported = true))
  }
}
