/*
 * Declares one logging method for each kind of usage event, each with an empty default body. An
 * implementation overrides only the events it handles, and every other event is silently dropped.
 * getInstance looks up the application service registered for this interface.
 */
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

  fun logCompletionEvent(event: CompletionEvent) {}

  fun logGeolocationEvent(event: GeolocationEvent) {}

  fun logPromptLibraryEvent(event: PromptLibraryEvent) {}

  fun logModelProviderEvent(event: ModelProviderEvent) {}

  fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {}

  fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {}

  fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {}

  fun logServerPushNotificationEvent(event: ServerPushNotificationEvent) {}

  fun logRagEvent(event: RagEvent) {}

  fun logRecentChatsEvent(event: RecentChatsEvent) {}

  fun logSkillsEvent(event: SkillsEvent) {}

  fun logNextEditPredictionEvent(event: NextEditPredictionEvent) {}

  fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) {}

  companion object {
    /**
     * Resolves the service again on each call; no reference is kept in a field.
     */
    @JvmStatic
    fun getInstance(): MetricsReporter = ApplicationManager.getApplication().getService(MetricsReporter::class.java)
  }
}
