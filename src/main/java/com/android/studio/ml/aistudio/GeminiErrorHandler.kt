package com.android.studio.ml.aistudio

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException

/** Turns the refusals of a model reached with the user's own key into the errors the chat shows. */
class GeminiErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? {
    val status = (t as? StatusRuntimeException)?.status ?: return ModelError.Generic(t.message)
    return when (status) {
      Status.UNAUTHENTICATED, Status.PERMISSION_DENIED -> ModelError.Generic("The API key was refused: ${t.message}")
      Status.RESOURCE_EXHAUSTED -> ModelError.ServerSideRateLimit(t.message.orEmpty())
      else -> ModelError.Generic(t.message)
    }
  }
}
