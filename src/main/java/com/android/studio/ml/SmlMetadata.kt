package com.android.studio.ml

/** What is known about the model and request behind a chat response. */
data class SmlMetadata(
  val modelProviderClass: String? = null,
  val modelProviderId: String? = null,
  val modelId: String? = null,
  val modelDisplayName: String? = null,
  val traceId: String? = null,
  val isFeedbackSupported: Boolean = false,
  val chatSessionId: String? = null,
  val conversationId: String? = null,
  val trajectoryId: String? = null,
  /** What the backend attached to the response for its own later use (e.g. integrating code blocks). */
  val backendSpecificData: Any? = null,
) {
  constructor(
    modelId: String?,
    modelDisplayName: String?,
    conversationId: String?,
    modelProvider: String?,
  ) : this(
    modelProviderClass = modelProvider,
    modelId = modelId,
    modelDisplayName = modelDisplayName,
    conversationId = conversationId,
  )

  companion object {
    @JvmField val NONE = SmlMetadata()
  }
}
