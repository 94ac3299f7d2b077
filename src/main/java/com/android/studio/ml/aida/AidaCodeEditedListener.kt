package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeEditedListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Told of the user's code edits for the first-party server. */
@Service(Service.Level.APP)
class AidaCodeEditedListener : SmlCodeEditedListener {
  companion object {
    @JvmStatic fun getInstance(): AidaCodeEditedListener = service()
  }
}
