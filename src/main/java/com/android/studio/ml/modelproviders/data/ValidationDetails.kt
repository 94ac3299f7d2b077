package com.android.studio.ml.modelproviders.data

/** The first error found in the provider list, with the index of its provider. */
data class ValidationDetails(val error: ValidationError?, val index: Int) {
  /** An error in a provider's settings, with the message shown for it. */
  interface ValidationError {
    val message: String
  }

  companion object {
    val NO_ERROR_INSTANCE = ValidationDetails(null, -1)
  }
}
