package com.android.studio.ml

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * The [ModelProvider] in use now: the first registered one that is enabled and ready. It is looked
 * at again whenever the user signs in or out, completes onboarding, or a provider's onboarding changes.
 */
@Service(Service.Level.APP)
class ActiveModelProvider(coroutineScope: CoroutineScope) {
  private val providers = ModelProvider.EP_NAME.extensionList

  val modelProvider: StateFlow<ModelProvider?> =
    combine(listOf(Authenticator.current().authenticationState, StudioBotAppSettings.getInstance().isOnboardingCompleted) + providers.map { it.onboarder.state }) { find() }
      .stateIn(coroutineScope, SharingStarted.Eagerly, find())

  fun currentOrNull(): ModelProvider? = find()

  private fun find(): ModelProvider? = providers.firstOrNull { it.isEnabled() && it.getState() == ModelProvider.State.Ready }

  companion object {
    @JvmStatic fun getInstance(): ActiveModelProvider = service()
  }
}
