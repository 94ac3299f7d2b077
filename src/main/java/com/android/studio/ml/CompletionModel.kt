package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.google.studiobot.agentsdk.models.ModelId

/** A model that completes code as the user types. */
interface CompletionModel {
  val id: ModelId

  val displayName: String

  /** Whether the model's server can be reached; reachable unless the model says otherwise. */
  val networkStatus: StateFlow<NetworkStatus>
    get() = MutableStateFlow(NetworkStatus.Connected)

  /** Whether the user may still ask for completions. */
  val quotaStatus: StateFlow<QuotaStatus>
    get() = MutableStateFlow(QuotaStatus.Available)

  /** Whether the model completes code in [mimeType]. */
  fun isSupportedLanguage(mimeType: MimeType): Boolean = true

  sealed interface NetworkStatus {
    object Connected : NetworkStatus

    data class NetworkError(val message: String, val detailedMessage: String) : NetworkStatus
  }

  sealed interface QuotaStatus {
    object Available : QuotaStatus

    data class QuotaLimitReached(val message: String, val detailedMessage: String) : QuotaStatus
  }
}
