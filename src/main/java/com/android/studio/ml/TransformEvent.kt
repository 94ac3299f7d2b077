package com.android.studio.ml

import com.intellij.openapi.vfs.VirtualFile

import kotlin.time.Duration

/** A metrics event of an editor transform ([MetricsReporter.logTransformEvent]). */
sealed class TransformEvent {
  enum class Phase { INITIAL_TRANSFORM, REFINE, REGENERATE }

  enum class Kind { CUSTOM_TRANSFORM, DOCUMENT_ELEMENT, INTEGRATE_CODE_BLOCK, SUGGESTED_FIX }

  data class TransformShown(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String = "") : TransformEvent()

  data class TransformAccepted(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String = "") : TransformEvent()

  data class TransformRejected(val metadata: SmlMetadata, val kind: Kind, val phase: Phase, val sessionId: String = "") : TransformEvent()

  enum class ErrorCause { RUNTIME_EXCEPTION }

  /** A transform was asked for, on a file of [fileSizeInChars] with [selectedLength] characters selected. */
  data class Request(val promptType: Kind, val phase: Phase, val fileSizeInChars: Int, val selectedLength: Int, val file: VirtualFile?) :
    TransformEvent()

  /** A transform failed with [throwable] (and the server's [responseCode], when it answered). */
  data class ErrorResponse(val errorCast: ErrorCause, val throwable: Class<out Throwable>, val promptType: Kind, val responseCode: Int?, val phase: Phase) :
    TransformEvent()

  data class SuccessResponse(val requestLatency: Duration, val promptType: Kind, val phase: Phase, val smlMetadata: SmlMetadata) :
    TransformEvent()
}
