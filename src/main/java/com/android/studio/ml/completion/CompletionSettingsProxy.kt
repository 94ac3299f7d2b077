package com.android.studio.ml.completion

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/**
 * Where the code-completion switch lives while next-edit prediction is on: the prediction
 * settings, when such a service is registered.
 */
interface CompletionSettingsProxy {
  fun isCodeCompletionEnabled(): StateFlow<Boolean>

  fun setIsCodeCompletionEnabled(enabled: Boolean)

  companion object {
    /** The registered proxy, or null when there is none. */
    @JvmStatic
    fun getInstance(): CompletionSettingsProxy? =
      ApplicationManager.getApplication().getService(CompletionSettingsProxy::class.java)
  }
}
