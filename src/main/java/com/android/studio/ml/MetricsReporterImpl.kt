package com.android.studio.ml

import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.hats.AiPluginHatsActivationManager
import com.intellij.openapi.diagnostic.Logger

/** Usage events have no collector here: they are written to the log (debug level) only. */
class MetricsReporterImpl : MetricsReporter {
  override fun logChatBotEvent(event: ChatBotEvent) {
    log(event)
    // Each answer counts as a day of use for the survey prompt.
    if (event is ChatBotEvent.BotResponse) AiPluginHatsActivationManager.getInstance().recordActionInBackground("chat.response")
  }

  override fun logChatSessionEvent(event: ChatSessionEvent) = log(event)

  override fun logAiExcludeEvent(event: AiExcludeEvent) = log(event)

  override fun logChangeReviewEvent(event: ChangeReviewEvent) = log(event)

  /** Sent to the usage tracker, which sends only with the user's consent. */
  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {
    log(event)
    UsageTrackerService.getInstance().track("gemini.telemetry", mapOf("event" to event))
  }

  /** Sent to the usage tracker, which sends only with the user's consent. */
  override fun logConfigurationEvent(event: ConfigurationEvent) {
    log(event)
    UsageTrackerService.getInstance().track("configuration", mapOf("event" to event))
  }

  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) = log(event)

  private fun log(event: Any) = LOG.debug { "usage event: $event" }

  companion object {
    private val LOG = Logger.getInstance(MetricsReporterImpl::class.java)
  }
}
