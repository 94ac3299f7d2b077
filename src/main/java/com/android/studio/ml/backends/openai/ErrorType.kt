package com.android.studio.ml.backends.openai

/** Why an OpenAI-compatible server refused a request, as far as its answer tells. */
enum class ErrorType {
  STREAMING_NOT_SUPPORTED,
  INVALID_MESSAGE_ROLE,
  REASONING_EFFORT_NOT_SUPPORTED,
  BAD_REQUEST_OTHER,
  COMPLETION_NOT_SUPPORTED,
  NOT_FOUND,
  OTHER,
}
