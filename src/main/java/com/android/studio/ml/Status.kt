package com.android.studio.ml

/** The outcome class of a failed model request, after gRPC's status codes. */
enum class Status {
  OK,
  INVALID_ARGUMENT,
  UNAUTHENTICATED,
  PERMISSION_DENIED,
  NOT_FOUND,
  DEADLINE_EXCEEDED,
  ALREADY_EXISTS,
  RESOURCE_EXHAUSTED,
  INTERNAL,
  UNAVAILABLE,
  UNKNOWN,
  ABORTED,
  CANCELLED,
  DATA_LOSS,
  FAILED_PRECONDITION,
  OUT_OF_RANGE,
  UNIMPLEMENTED,

  /** The client's own request cap was reached (no request was sent). */
  CLIENT_SIDE_RATE_LIMIT,
}
