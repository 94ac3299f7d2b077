package com.android.studio.ml.backends.local.gemma

import com.google.aiplugin.backends.runtime.llamacpp.LlamaServerManager
import com.intellij.openapi.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts and stops the local inference server for the Gemma models. */
object GemmaServerLifecycleWatchdog {
  /** Stops the server; the models it had loaded are unloaded. [disposable] is the caller's UI that asked. */
  suspend fun stopServer(disposable: Disposable) {
    withContext(Dispatchers.IO) { LlamaServerManager.getInstance().stopServer() }
  }
}
