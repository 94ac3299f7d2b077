package com.google.tools.intellij.aiplugin.quota

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the server last refused a completion or transform for quota (RESOURCE_EXHAUSTED), and with what error. */
@Service(Service.Level.APP)
class QuotaService {
  private val exhausted = MutableStateFlow<GoogleJsonResponseException?>(null)

  /** The refusal, while the quota is used up; null once a request is answered again. */
  val completionQuotaExhausted: StateFlow<GoogleJsonResponseException?> = exhausted.asStateFlow()

  fun setCompletionQuotaLimitExhausted(e: GoogleJsonResponseException) {
    exhausted.value = e
  }

  fun resetCompletionQuotaLimit() {
    exhausted.value = null
  }

  companion object {
    @JvmStatic fun getInstance(): QuotaService = service()
  }
}
