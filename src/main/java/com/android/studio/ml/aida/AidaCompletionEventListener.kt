package com.android.studio.ml.aida

import com.android.studio.ml.SmlCodeCompletionEventListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Told of completion events of the first-party completion model. */
@Service(Service.Level.APP)
class AidaCompletionEventListener : SmlCodeCompletionEventListener {
  companion object {
    @JvmStatic fun getInstance(): AidaCompletionEventListener = service()
  }
}
