package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.StudioBotAppSettings

/**
 * Completes onboarding to [provider] for a signed-in user (onboarding needs a sign-in; without one nothing
 * changes). Returns whether onboarding is complete.
 */
suspend fun completeOnboarding(provider: ModelProvider): Boolean {
  if (!Authenticator.current().isAuthorized) return false
  StudioBotAppSettings.getInstance().setIsOnboardingCompleted(true)
  return provider.getState() == ModelProvider.State.Ready
}
