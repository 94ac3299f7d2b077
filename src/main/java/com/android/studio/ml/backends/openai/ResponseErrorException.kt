package com.android.studio.ml.backends.openai

/** A Responses API reply that reports an error instead of output. */
class ResponseErrorException(message: String) : RuntimeException(message)
