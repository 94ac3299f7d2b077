package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatSessionEvent
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.ReleaseNotesUrlSource
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration as KDuration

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

  // The chat's events ("cloudcode.aipp.conversation.*"), the drawer's and the query box's.

  fun trackConversationOffered(metadata: ChatMetadata, latency: KDuration, timeToFirstToken: KDuration?, mode: ChatBotEvent.BotResponse.ChatMode) =
    track("cloudcode.aipp.conversation.offered", mapOf("metadata" to metadata, "latency" to latency, "timeToFirstToken" to timeToFirstToken, "mode" to mode))

  fun trackConversationOfferedFailure(traceId: String?, e: Throwable) =
    track("cloudcode.aipp.conversation.offered.failure", mapOf("traceId" to traceId, "error" to e.javaClass.name))

  fun trackConversationOfferedPartialStart(traceId: String?, latency: KDuration) =
    track("cloudcode.aipp.conversation.partial.start", mapOf("traceId" to traceId, "latency" to latency))

  fun trackConversationOfferedPartialChunk(traceId: String?, text: String) =
    track("cloudcode.aipp.conversation.partial.chunk", mapOf("traceId" to traceId, "characters" to text.length))

  fun trackConversationOfferedPartialEnd(metadata: ChatMetadata, latency: KDuration) =
    track("cloudcode.aipp.conversation.partial.end", mapOf("metadata" to metadata, "latency" to latency))

  fun trackDiffAcceptAllChanges(addedLines: Int, language: String?, metadata: ChatMetadata, responseMode: ChatBotEvent.BotResponse.ChatMode?) =
    track("cloudcode.aipp.conversation.diff.acceptAll", mapOf("addedLines" to addedLines, "language" to language, "metadata" to metadata, "mode" to responseMode))

  fun trackRevertCheckpoint(metadata: ChatMetadata) = track("cloudcode.aipp.conversation.checkpoint.revert", mapOf("metadata" to metadata))

  /** The user's rating of an answer, under its own event name ([value]). */
  fun trackFeedbackValue(value: String, metadata: ChatMetadata) = track(value, mapOf("metadata" to metadata))

  fun trackQueryBoxEvent(event: ChatBotEvent.QueryBoxEvent) =
    track("cloudcode.aipp.queryBox", mapOf("type" to event.type, "referenceCategory" to event.metadata?.referenceCategory))

  fun trackFolderContextEvent(event: ChatBotEvent.FolderContextEvent) = track("cloudcode.aipp.folderContext", mapOf("event" to event))

  fun trackConversationAction(event: ChatBotEvent.ConversationAction) = track("cloudcode.aipp.conversation.action", mapOf("event" to event))

  fun trackChatSessionEvent(event: ChatSessionEvent) = track("cloudcode.aipp.chatSession", mapOf("event" to event))

  fun trackCustomSlashCommandsUpdated(event: PromptLibraryEvent.PromptLibraryUpdate) = track("cloudcode.aipp.customSlashCommand.updated", mapOf("event" to event))

  fun trackPromptForChatInvoked(variableCount: Int) = track("cloudcode.aipp.promptLibrary.invoked", mapOf("customVariables" to variableCount))

  fun trackReleaseNotesOpen(source: ReleaseNotesUrlSource) = track("cloudcode.aipp.releaseNotes.open", mapOf("source" to source))

  fun trackNextEditEvent(event: AiPluginMetricsReporter.NextEditEvent) =
    track("cloudcode.aipp.nextEdit.${event.key.name.lowercase()}", mapOf("completionIndex" to event.completionIndex, "language" to event.language, "projectId" to event.projectId))

  /** A custom slash command (based on [baseCommand], with [customVariablesCount] variables of its own) was used. */
  fun trackInvokeCustomSlashCommand(baseCommand: String?, customVariablesCount: Int) =
    track("cloudcode.aipp.customSlashCommand.invoked", mapOf("baseCommand" to baseCommand, "customVariables" to customVariablesCount))

  companion object {
    const val ADMIN_BLOCK_PROPERTY = "aiplugin.telemetry.adminBlocked"

    @JvmStatic fun getInstance(): UsageTrackerService = service()
  }
}
