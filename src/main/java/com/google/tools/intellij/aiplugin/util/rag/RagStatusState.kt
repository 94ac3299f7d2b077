package com.google.tools.intellij.aiplugin.util.rag

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The code-assist server's latest retrieval (RAG) status of the workspace, as its answers report it. */
@Service(Service.Level.APP)
class RagStatusState {
  private val status = MutableStateFlow<String?>(null)

  val ragStatus: StateFlow<String?> = status.asStateFlow()

  fun setRagStatus(value: String?) {
    status.value = value
  }
}
