package com.google.tools.intellij.aiplugin.analytics

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends the plug-in's usage events, only while the user has opted in
 * ([UsageTrackingManagementService]) and no administrator policy blocks telemetry. There is no
 * telemetry backend here: a sent event is written to the log and kept in [sentEvents].
 */
@Service(Service.Level.APP)
class UsageTrackerService {
  private val logger = Logger.getInstance(UsageTrackerService::class.java)

  /** An event that was sent: its name and its data. */
  data class TrackedEvent(val name: String, val data: Map<String, Any?>)

  /** The events sent in this session. */
  val sentEvents: MutableList<TrackedEvent> = CopyOnWriteArrayList()

  /** Whether an administrator policy (system property `aiplugin.telemetry.adminBlocked`) forbids telemetry. */
  val isAdminTelemetryBlocked: Boolean
    get() = System.getProperty(ADMIN_BLOCK_PROPERTY).toBoolean()

  /** Whether events are sent now. */
  val isTrackingEnabled: Boolean
    get() = !isAdminTelemetryBlocked && UsageTrackingManagementService.getInstance().hasUserOptedIn()

  /** Sends the event [name] with [data], if tracking is enabled. */
  fun track(name: String, data: Map<String, Any?> = emptyMap()) {
    if (!isTrackingEnabled) return
    logger.info("usage event $name $data")
    sentEvents += TrackedEvent(name, data)
  }

  fun trackOnboardingEnd(tierId: String?) = track("cloudcode.aipp.onboarding.end", mapOf("tierId" to tierId))

  fun trackOnboardingCallRetry() = track("cloudcode.aipp.onboarding.retry")

  /** A completion or transform request was answered with [generatedCodeSnippetCount] changes. */
  fun trackLsInlineCompletionSuccess(metadata: CompletionCommonMetricsMetadata, latency: Duration, generatedCodeSnippetCount: Int, intent: String?) =
    track("cloudcode.aipp.completion.success", mapOf("metadata" to metadata, "latencyMs" to latency.toMillis(), "snippets" to generatedCodeSnippetCount, "intent" to intent))

  fun trackLsInlineCompletionFailure(metadata: CompletionCommonMetricsMetadata, latency: Duration, exception: Throwable, intent: String?) =
    track("cloudcode.aipp.completion.failure", mapOf("metadata" to metadata, "latencyMs" to latency.toMillis(), "error" to exception.javaClass.name, "intent" to intent))

  /** A custom slash command (based on [baseCommand], with [customVariablesCount] variables of its own) was used. */
  fun trackInvokeCustomSlashCommand(baseCommand: String?, customVariablesCount: Int) =
    track("cloudcode.aipp.customSlashCommand.invoked", mapOf("baseCommand" to baseCommand, "customVariables" to customVariablesCount))

  companion object {
    const val ADMIN_BLOCK_PROPERTY = "aiplugin.telemetry.adminBlocked"

    @JvmStatic fun getInstance(): UsageTrackerService = service()
  }
}
