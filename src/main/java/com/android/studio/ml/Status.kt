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
}
