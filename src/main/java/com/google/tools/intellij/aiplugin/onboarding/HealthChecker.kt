package com.google.tools.intellij.aiplugin.onboarding

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Checks, once onboarded, that the code-assist server serves the user with the chosen project. */
@Service(Service.Level.APP)
class HealthChecker(private val coroutineScope: CoroutineScope) {
  /** The failure of the last check; null while it passed or none ran. */
  private val lastFailure = MutableStateFlow<Exception?>(null)

  val failure: StateFlow<Exception?> = lastFailure.asStateFlow()

  fun clearResults() {
    lastFailure.value = null
  }

  fun healthCheckInBackground() {
    coroutineScope.launch(Dispatchers.IO) {
      lastFailure.value =
        try {
          AiPluginApi.getInstance().loadCodeAssist(
            LoadCodeAssistRequest().apply {
              metadata = PluginInfoUtil.buildClientMetadata()
              cloudaicompanionProject = service<CaicProjectService>().getCaicProjectId()
            }
          )
          null
        } catch (e: Exception) {
          Logger.getInstance(HealthChecker::class.java).warn("Health check failed", e)
          e
        }
    }
  }

  /** Whether [e] is the server refusing the user for lack of a licence (a subscription). */
  fun isLicenseEnforcementError(e: Exception): Boolean =
    e is GoogleJsonResponseException && e.statusCode == 403 &&
      (e.details?.message.orEmpty().contains("license", ignoreCase = true) ||
        e.details?.details.orEmpty().any { it.toString().contains("SUBSCRIPTION_REQUIRED") })
}
