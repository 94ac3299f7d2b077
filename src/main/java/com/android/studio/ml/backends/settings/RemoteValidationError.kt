package com.android.studio.ml.backends.settings

import com.android.studio.ml.modelproviders.data.ValidationDetails

/** What can be wrong with a remote provider's settings. */
sealed class RemoteValidationError(override val message: String) : ValidationDetails.ValidationError {
  object EmptyProviderUrl : RemoteValidationError("The provider URL is empty.")

  object InvalidUrl : RemoteValidationError("The provider URL is not a valid URL.")
}
