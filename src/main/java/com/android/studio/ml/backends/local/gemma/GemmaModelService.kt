package com.android.studio.ml.backends.local.gemma

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Downloads, cancels and deletes the files of the local Gemma models, and tells their status. */
interface GemmaModelService {
  val modelStates: StateFlow<Map<LocalGemmaModel, ModelStatus>>

  fun enqueueDownload(model: LocalGemmaModel)

  fun cancelDownload(model: LocalGemmaModel)

  fun deleteModelFiles(model: LocalGemmaModel)

  companion object {
    @JvmStatic
    fun getInstance(): GemmaModelService = ApplicationManager.getApplication().getService(GemmaModelServiceImpl::class.java)
  }
}
