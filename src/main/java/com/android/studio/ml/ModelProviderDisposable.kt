package com.android.studio.ml

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service

/** The parent of model providers' disposables; disposed with the application. */
@Service(Service.Level.APP)
class ModelProviderDisposable : Disposable {
  override fun dispose() {}
}
