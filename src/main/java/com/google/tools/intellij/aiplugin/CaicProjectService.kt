package com.google.tools.intellij.aiplugin

import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The cloud project requests go to: the one the user chose in the settings, else the one the
 * server manages for the user's tier.
 */
@Service(Service.Level.APP)
class CaicProjectService(coroutineScope: CoroutineScope) {
  private fun pick(chosen: String?, managed: String?): String? = chosen?.takeIf { it.isNotBlank() } ?: managed

  val caicProjectId: StateFlow<String?> =
    combine(
      AiPluginSettingsProvider.getInstance().caicProjectSettingState,
      UserTierService.getInstance().managedProjectId,
      ::pick,
    ).stateIn(
      coroutineScope,
      SharingStarted.Eagerly,
      pick(AiPluginSettingsProvider.getInstance().caicProjectSettingState.value, UserTierService.getInstance().managedProjectId.value),
    )

  fun getCaicProjectId(): String? = caicProjectId.value
}
