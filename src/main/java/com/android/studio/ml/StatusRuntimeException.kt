package com.android.studio.ml

/** A failed model request: its [status], and the delay after which to retry, if the server named one. */
class StatusRuntimeException(
  val status: Status,
  message: String?,
  cause: Throwable? = null,
  val retryDelay: String? = null,
) : RuntimeException("$status${message?.let { ": $it" } ?: ""}", cause)
