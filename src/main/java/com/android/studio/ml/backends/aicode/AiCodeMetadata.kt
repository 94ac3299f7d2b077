package com.android.studio.ml.backends.aicode

/** What a code-assist answer carries for later feedback: the server's id of the response. */
data class AiCodeMetadata(val responseId: String) {
  companion object {
    /** The key of this metadata in the metadata of the answer's contents. */
    const val KEY = "aiCodeMetadata"
  }
}
