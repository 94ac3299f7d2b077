/*
 * Every event the interface declares is overridden here, and each is handled in the same order:
 * first the debug log, then any extra channel, then the active provider's reporter. Two extra
 * channels exist. Telemetry and configuration events also go to the usage tracker, and a bot
 * response is also recorded for the survey manager. The provider is looked up again for each
 * event, so a change of the active provider takes effect from the next event on.
 */
package com.android.studio.ml

import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.hats.AiPluginHatsActivationManager
import com.intellij.openapi.diagnostic.Logger

/**
 * Usage events are written to the log (debug level) and handed to the active model provider's own
 * reporter ([ModelProvider.metricsReporter]), if it has one.
 */
class MetricsReporterImpl : MetricsReporter {
  /**
   * Null when no model provider is active or when its metricsReporter() gives none. Either way,
   * forwarding to the provider is skipped.
   */
  private fun provider(): MetricsReporter? = ActiveModelProvider.getInstance().currentOrNull()?.metricsReporter()

  /**
   * A bot response is recorded in the background before it is forwarded. Other chat-bot events are
   * only logged and forwarded.
   */
  override fun logChatBotEvent(event: ChatBotEvent) {
    log(event)
    // Each answer counts as a day of use for the survey prompt.
    if (event is ChatBotEvent.BotResponse) AiPluginHatsActivationManager.getInstance().recordActionInBackground("chat.response")
    provider()?.logChatBotEvent(event)
  }

  /**
   * log returns Unit, so also runs the forwarding after the log line, and the override still
   * returns Unit. The one-line overrides below all follow this pattern.
   */
  override fun logChatSessionEvent(event: ChatSessionEvent) = log(event).also { provider()?.logChatSessionEvent(event) }

  override fun logAiExcludeEvent(event: AiExcludeEvent) = log(event).also { provider()?.logAiExcludeEvent(event) }

  override fun logChangeReviewEvent(event: ChangeReviewEvent) = log(event).also { provider()?.logChangeReviewEvent(event) }

  /** Sent to the usage tracker, which sends only with the user's consent. */
  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {
    log(event)
    // Passes the event object itself, keyed as "event", under the name "gemini.telemetry".
    UsageTrackerService.getInstance().track("gemini.telemetry", mapOf("event" to event))
    provider()?.logGeminiTelemetryEvent(event)
  }

  /** Sent to the usage tracker, which sends only with the user's consent. */
  override fun logConfigurationEvent(event: ConfigurationEvent) {
    log(event)
    // Configuration events are tracked under "configuration", in the same map shape as telemetry
    // events.
    UsageTrackerService.getInstance().track("configuration", mapOf("event" to event))
    provider()?.logConfigurationEvent(event)
  }

  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) = log(event).also { provider()?.logRollbackToolCallEvent(event) }

  override fun logTransformEvent(event: TransformEvent) = log(event).also { provider()?.logTransformEvent(event) }

  override fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) = log(event).also { provider()?.logUserTierUpgradeEvent(event) }

  override fun logCompletionEvent(event: CompletionEvent) = log(event).also { provider()?.logCompletionEvent(event) }

  override fun logGeolocationEvent(event: GeolocationEvent) = log(event).also { provider()?.logGeolocationEvent(event) }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) = log(event).also { provider()?.logPromptLibraryEvent(event) }

  override fun logModelProviderEvent(event: ModelProviderEvent) = log(event).also { provider()?.logModelProviderEvent(event) }

  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) = log(event).also { provider()?.logReleaseNotesEvent(event) }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) = log(event).also { provider()?.logGeminiAdvertiserEvent(event) }

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) = log(event).also { provider()?.logAdvertiserNotificationEvent(event) }

  override fun logServerPushNotificationEvent(event: ServerPushNotificationEvent) = log(event).also { provider()?.logServerPushNotificationEvent(event) }

  override fun logRagEvent(event: RagEvent) = log(event).also { provider()?.logRagEvent(event) }

  override fun logRecentChatsEvent(event: RecentChatsEvent) = log(event).also { provider()?.logRecentChatsEvent(event) }

  override fun logSkillsEvent(event: SkillsEvent) = log(event).also { provider()?.logSkillsEvent(event) }

  override fun logNextEditPredictionEvent(event: NextEditPredictionEvent) = log(event).also { provider()?.logNextEditPredictionEvent(event) }

  override fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) = log(event).also { provider()?.logUnitTestGenerationEvent(event) }

  /**
   * The lambda form builds the message only when debug logging is on. The text comes from the
   * event's toString: data classes print their fields, while plain classes such as
   * GeolocationEvent print only their class name and hash.
   */
  private fun log(event: Any) = LOG.debug { "usage event: $event" }

  companion object {
    private val LOG = Logger.getInstance(MetricsReporterImpl::class.java)
  }
}
