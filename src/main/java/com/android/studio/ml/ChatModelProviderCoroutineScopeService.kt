package com.android.studio.ml

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** The scope in which chat model providers follow settings changes; it ends with the application. */
@Service(Service.Level.APP)
class ChatModelProviderCoroutineScopeService(val coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic
    fun getInstance(): ChatModelProviderCoroutineScopeService = com.intellij.openapi.components.service()
  }
}
