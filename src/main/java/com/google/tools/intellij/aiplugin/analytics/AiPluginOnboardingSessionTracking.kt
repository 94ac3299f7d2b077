package com.google.tools.intellij.aiplugin.analytics

import com.intellij.openapi.components.Service
import java.util.UUID

/** Names the onboarding session usage events belong to; a finished onboarding starts a new one. */
@Service(Service.Level.APP)
class AiPluginOnboardingSessionTracking {
  @Volatile var sessionId: String = UUID.randomUUID().toString()
    private set

  fun prepareForNewOnboarding() {
    sessionId = UUID.randomUUID().toString()
  }
}
