package com.android.studio.ml

import kotlin.time.Duration

/** A metrics event of an editor transform ([MetricsReporter.logTransformEvent]). */
sealed class TransformEvent {
  enum class Phase { INITIAL_TRANSFORM, REFINE, REGENERATE }

  enum class Kind { CUSTOM_TRANSFORM, DOCUMENT_ELEMENT, INTEGRATE_CODE_BLOCK, SUGGESTED_FIX }

  data class TransformShown(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String) : TransformEvent()

  data class TransformAccepted(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String) : TransformEvent()

  data class TransformRejected(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String) : TransformEvent()

  data class SuccessResponse(val requestLatency: Duration, val promptType: Kind, val phase: Phase, val smlMetadata: SmlMetadata) :
    TransformEvent()
}
