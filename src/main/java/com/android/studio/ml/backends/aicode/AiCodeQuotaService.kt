package com.android.studio.ml.backends.aicode

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's code-assist request quota, as the server reports it: once the server refuses a request
 * for quota, no request is sent until the delay it named has passed.
 */
@Service(Service.Level.APP)
class AiCodeQuotaService(private val clock: () -> Long = System::currentTimeMillis) {
  sealed interface QuotaStatus {
    object Available : QuotaStatus

    /** The quota is used up until [resetAtMillis]. */
    data class QuotaLimitReached(val resetAtMillis: Long) : QuotaStatus
  }

  private val status = MutableStateFlow<QuotaStatus>(QuotaStatus.Available)

  val quotaStatus: StateFlow<QuotaStatus> = status.asStateFlow()

  /** Throws RESOURCE_EXHAUSTED while the quota is used up. */
  fun checkQuota() {
    val current = status.value
    if (current is QuotaStatus.QuotaLimitReached) {
      if (clock() < current.resetAtMillis) {
        throw StatusRuntimeException(Status.RESOURCE_EXHAUSTED, "Quota used up until ${java.time.Instant.ofEpochMilli(current.resetAtMillis)}")
      }
      status.value = QuotaStatus.Available
    }
  }

  /** The server refused a request for quota; [retryDelay] ("30s", "800ms") is when to try again (a minute if none). */
  fun reportQuotaExceeded(retryDelay: String?) {
    status.value = QuotaStatus.QuotaLimitReached(clock() + parseDelayMillis(retryDelay))
  }

  fun reportSuccess() {
    status.value = QuotaStatus.Available
  }

  private fun parseDelayMillis(delay: String?): Long =
    when {
      delay == null -> 60_000
      delay.endsWith("ms") -> delay.removeSuffix("ms").toDoubleOrNull()?.toLong() ?: 60_000
      delay.endsWith("s") -> delay.removeSuffix("s").toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 60_000
      else -> 60_000
    }

  companion object {
    @JvmStatic fun getInstance(): AiCodeQuotaService = service()
  }
}
