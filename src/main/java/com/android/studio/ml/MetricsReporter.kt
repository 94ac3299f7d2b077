package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager

/** Reports usage events of the assistant. */
interface MetricsReporter {
  fun logChatBotEvent(event: ChatBotEvent) {}

  fun logChatSessionEvent(event: ChatSessionEvent) {}

  fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {}

  fun logTransformEvent(event: TransformEvent) {}

  fun logConfigurationEvent(event: ConfigurationEvent) {}

  fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) {}

  fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) {}

  fun logAiExcludeEvent(event: AiExcludeEvent) {}

  fun logChangeReviewEvent(event: ChangeReviewEvent) {}

  companion object {
    @JvmStatic
    fun getInstance(): MetricsReporter = ApplicationManager.getApplication().getService(MetricsReporter::class.java)
  }
}
