package com.android.studio.ml.deprecation

/** Whether the service the assistant uses is still supported, with what to tell the user. */
data class DeprecationPolicy(val status: DeprecationStatus, val header: String? = null, val moreInfoUrl: String? = null) {
  enum class DeprecationStatus {
    SUPPORTED,
    DEPRECATED,
    UNSUPPORTED,
  }

  /** Whether the service can still be used (it may be deprecated, but not yet unsupported). */
  fun isServiceSupported(): Boolean = status != DeprecationStatus.UNSUPPORTED
}
