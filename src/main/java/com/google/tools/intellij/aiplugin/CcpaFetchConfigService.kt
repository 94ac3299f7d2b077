/*
 * Refetches the model list each time the authentication state changes and publishes it through
 * configState, where null means signed out, still loading or failed.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.Authenticator
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsRequest
import com.google.api.services.cloudcode_pa.v1internal.model.ListModelConfigsResponse
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The models the signed-in user may use, as the code-assist server lists them (null until known). */
@Service(Service.Level.APP)
class CcpaFetchConfigService(scope: CoroutineScope) {
  private val config = MutableStateFlow<ListModelConfigsResponse?>(null)

  val configState: StateFlow<ListModelConfigsResponse?> = config.asStateFlow()

  init {
    scope.launch {
      // collectLatest cancels a fetch that is still running when a newer auth state arrives, so
      // the older fetch's list is not written.
      Authenticator.current().authenticationState.collectLatest { authState ->
        config.value = null
        // Signed-out states stop here, leaving the null set just above.
        if (!Authenticator.AuthState.isAuthorized(authState)) return@collectLatest
        config.value =
          try {
            withContext(Dispatchers.IO) {
              // The project is read once per fetch; changing the project alone does not refetch,
              // since only auth changes start this block.
              AiPluginApi.getInstance().listModelConfigs(ListModelConfigsRequest().apply { project = service<CaicProjectService>().getCaicProjectId() }).first
            }
          } catch (e: Exception) {
            Logger.getInstance(CcpaFetchConfigService::class.java).warn("Cannot list the user's models", e)
            // A failed fetch is logged and published as null, the same as having no list.
            null
          }
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance(): CcpaFetchConfigService = service()
  }
}
