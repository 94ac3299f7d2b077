package com.android.studio.ml.backends.local.gemma

/** What the local inference engine answered to a health check: its status code, message and raw answer. */
data class InferenceEngineHealthStatus(val statusCode: Int, val message: String, val raw: String) {
  /** Whether the engine answered at all (a status code came back from it). */
  fun statusAvailable(): Boolean = raw.isNotEmpty()
}
