/*
 * Maps exceptions from the first-party server to the model errors the chat shows.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException

/** Turns the first-party server's refusals into the errors the chat shows. */
class AidaErrorHandler : ErrorHandler {
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? {
    // Any exception other than StatusRuntimeException becomes a generic error carrying its
    // message.
    val status = (t as? StatusRuntimeException)?.status ?: return ModelError.Generic(t.message)
    return when (status) {
      Status.UNAUTHENTICATED -> ModelError.Unauthenticated
      Status.PERMISSION_DENIED -> ModelError.PermissionDenied
      // The server's message, or an empty string, is kept for the rate-limit error.
      Status.RESOURCE_EXHAUSTED -> ModelError.ServerSideRateLimit(t.message.orEmpty())
      else -> ModelError.Generic(t.message)
    }
  }
}
