/*
 * Holds the signed-in user's quota as a state flow. It polls the server every 60 seconds while the
 * user is authorised and empties the value when they are not. One coroutine, started at
 * construction, follows the authentication state. collectLatest cancels the running poll loop on
 * each auth change, so only one loop runs at a time.
 */
package com.google.tools.intellij.aiplugin.quota

import com.android.studio.ml.Authenticator
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaRequest
import com.google.api.services.cloudcode_pa.v1internal.model.RetrieveUserQuotaResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The signed-in user's request quota, as the code-assist server tells it; asked again every minute. */
@Service(Service.Level.APP)
class UserQuotaService(val scope: CoroutineScope) {
  /**
   * An empty response is the initial and signed-out value. getCurrentRemainingFraction reads a
   * missing bucket as the full quota (1f).
   */
  private val status = MutableStateFlow(RetrieveUserQuotaResponse())

  val quotaStatus: StateFlow<RetrieveUserQuotaResponse> = status.asStateFlow()

  init {
    scope.launch {
      Authenticator.current().authenticationState.collectLatest { authState ->
        if (!Authenticator.AuthState.isAuthorized(authState)) {
          status.value = RetrieveUserQuotaResponse()
          return@collectLatest
        }
        while (true) {
          refresh()
          // The wait is in milliseconds, so 60_000 is one minute. Cancellation by a new auth state
          // ends the loop here.
          delay(60_000)
        }
      }
    }
  }

  /** Asks the server for the quota now. */
  suspend fun refresh() {
    try {
      // The server call runs on the IO dispatcher. Only a successful answer replaces the stored
      // value.
      status.value = withContext(Dispatchers.IO) {
        // The request names the stored cloud project, and .first takes the response from the
        // returned pair.
        AiPluginApi.getInstance().retrieveUserQuota(RetrieveUserQuotaRequest().apply { project = service<CaicProjectService>().getCaicProjectId() }).first
      }
    } catch (e: Exception) {
      // On failure the previous quota stays published, and the loop tries again after the next
      // delay.
      Logger.getInstance(UserQuotaService::class.java).warn("Cannot read the user's quota", e)
    }
  }

  companion object {
    @JvmStatic fun getInstance(): UserQuotaService = service()
  }
}
