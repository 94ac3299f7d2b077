/*
 * Receives metrics events from the ML layer through the MetricsReporter interface and decides
 * which of them reach usage tracking. Most event kinds are only written to the debug log. Chat
 * bot, prompt library, release notes, chat session and next-edit events are passed to the
 * UsageTrackerService singleton. Chat handlers read their payload from backendSpecificData and
 * silently drop any event whose data is not ChatMetadata or TransformMetadata. For streaming chats
 * the tracker gets a partial start on the first chunk, then one call per chunk, then a partial end
 * before the final offered record, all keyed by the metadata's trace id.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.AdvertiserNotificationEvent
import com.android.studio.ml.AiExcludeEvent
import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatSessionEvent
import com.android.studio.ml.CompletionEvent
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiAdvertiserEvent
import com.android.studio.ml.GeminiTelemetryEvent
import com.android.studio.ml.GeolocationEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProviderEvent
import com.android.studio.ml.NextEditPredictionEvent
import com.android.studio.ml.PromptLibraryEvent
import com.android.studio.ml.RagEvent
import com.android.studio.ml.RecentChatsEvent
import com.android.studio.ml.ReleaseNotesUrlClickedEvent
import com.android.studio.ml.ServerPushNotificationEvent
import com.android.studio.ml.SkillsEvent
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.StudioUnitTestGenerationEvent
import com.android.studio.ml.ToolCallRollbackEvent
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.MessageFeedbackModel
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.tools.intellij.aiplugin.AiPluginTransformService
import com.google.tools.intellij.aiplugin.CitationBlockingException
import com.google.tools.intellij.aiplugin.getChangedCharactersAndLines
import com.google.tools.intellij.aiplugin.trackTransformAccepted
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.findDocument

/**
 * One logger for the whole file, keyed by the reporter class and shared by every handler.
 */
private val logger = Logger.getInstance(AiPluginMetricsReporter::class.java)

/**
 * Kept as a singleton object with no fields of its own, so any state lives in UsageTrackerService.
 */
object AiPluginMetricsReporter : MetricsReporter {
  override fun logCompletionEvent(event: CompletionEvent) {
    logger.debug("completion event: $event")
  }

  override fun logTransformEvent(event: TransformEvent) {
    logger.debug("transform event: $event")
    // transform acceptance events are tracked in `processChangesDrawerEvent`
  }

  override fun logChatBotEvent(event: ChatBotEvent) {
    // Routes each chat subtype to its handler. The listed no-op subtypes and the else branch both
    // ignore their events, so any subtype not named here is also dropped.
    when (event) {
      is ChatBotEvent.BotResponse -> processBotResponse(event)

      is ChatBotEvent.BotResponseChunk -> processBotResponseChunk(event)

      is ChatBotEvent.BotResponseError -> processBotResponseError(event)

      is ChatBotEvent.UserFeedback -> processUserFeedback(event)

      is ChatBotEvent.QueryBoxEvent -> processQueryBoxEvent(event)

      is ChatBotEvent.FolderContextEvent -> processFolderContextEvent(event)

      is ChatBotEvent.ActionInvoked,
      is ChatBotEvent.ActionResult,
      is ChatBotEvent.BotInvoked,
      is ChatBotEvent.ContextDrawerEvent,
      is ChatBotEvent.DependencySuggestion,
      is ChatBotEvent.ParseResult,
      is ChatBotEvent.SlashAction -> {}

      is ChatBotEvent.ToolCallFollowUpEvent -> processToolCallFollowUpEvent(event);

      is ChatBotEvent.ChangesDrawerEvent -> processChangesDrawerEvent(event)

      is ChatBotEvent.ConversationAction -> processConversationAction(event);

      else -> {}
    }
  }

  override fun logRollbackToolCallEvent(event: ToolCallRollbackEvent) {
    logger.debug("rollbackTool call event: $event")
  }

  // Records how much of a transform was kept, and only for ChangeResolved events that carry
  // TransformMetadata and at least one accepted chunk. For example, with 4 chunks in total and 1
  // accepted in the editor plus 1 in the drawer, 2 < 4 takes the partial branch. That branch
  // measures the kept change by diffing the original text against the document's current text.
  // Accepting all 4 takes the full branch, which also reports comment lines from the suggestion's
  // telemetry.
  private fun processChangesDrawerEvent(event: ChatBotEvent.ChangesDrawerEvent) {
    if (event !is ChatBotEvent.ChangesDrawerEvent.ChangeResolved) return
    val metadata =
      event.metadata?.backendSpecificData as? AiPluginTransformService.TransformMetadata ?: return
    // Chunks can be accepted in either place, so both counts make up the total.
    val chunksTotalAccepted = event.chunksAcceptedInEditorCount + event.chunksAcceptedInDrawerCount

    if (chunksTotalAccepted < 1) return

    // Totals describe the whole suggestion; a null suggestion is compared as empty content.
    val (totalCharacters, totalLines) =
      getChangedCharactersAndLines(
        metadata.originalContent,
        metadata.suggestion?.content ?: ""
      )

    // If the accepted count equals or exceeds the total, the else branch records a full
    // acceptance.
    if (chunksTotalAccepted < event.totalChunksCount) {
      val file = metadata.file ?: return
      // Reading a document's text in IntelliJ needs read access, hence runReadAction. If the file
      // or its document is gone, nothing is tracked.
      val currentContent = runReadAction { file.findDocument()?.text } ?: return
      val (acceptedCharacters, acceptedLines) =
        getChangedCharactersAndLines(metadata.originalContent, currentContent)
      trackTransformAccepted(
        metadata,
        totalCharacters,
        totalLines,
        fullAccepted = "false",
        acceptedCharacters,
        acceptedLines
      )
    } else {
      trackTransformAccepted(
        metadata,
        totalCharacters,
        totalLines,
        fullAccepted = "true",
        commentLines = metadata.suggestion?.telemetry?.commentLines?.value
      )
    }
  }

  // Citation-blocked responses return early and are not counted as failures. A trace id is taken
  // only from the headers of a GoogleJsonResponseException; for any other throwable it is null.
  private fun processBotResponseError(event: ChatBotEvent.BotResponseError) {
    val e = event.throwable
    if (e is CitationBlockingException) {
      return
    }
    val traceId =
      (e as? GoogleJsonResponseException)?.headers?.let {
        TrackingEvent.getTraceId(it)
      }
    logger.warn("chat response error: $event")
    UsageTrackerService.getInstance().trackConversationOfferedFailure(traceId, e)
  }

  // For streaming chats the partial stream is closed before the whole response is recorded, and
  // time to first token is sent only for streaming chats; for non-streaming chats it is null.
  private fun processBotResponse(event: ChatBotEvent.BotResponse) {
    val metadata = event.metadata.backendSpecificData as? ChatMetadata ?: return
    if (metadata.isStreamingChat) {
      UsageTrackerService.getInstance().trackConversationOfferedPartialEnd(metadata, event.timeElapsed)
    }
    UsageTrackerService.getInstance()
      .trackConversationOffered(
        metadata,
        event.timeElapsed,
        if (metadata.isStreamingChat) event.timeToFirstToken else null,
        event.mode
      )
  }

  // A manual or automatic accept counts as accepting all diff changes, with added lines defaulting
  // to 0 when unknown. A rejection records a checkpoint revert. Any other status, or data that is
  // not ChatMetadata, records nothing.
  private fun processToolCallFollowUpEvent(event: ChatBotEvent.ToolCallFollowUpEvent) {
    if (
      event.status == ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.ACCEPTED_MANUALLY ||
      event.status == ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.AUTO_ACCEPTED
    ) {
      val metadata = event.metadata?.backendSpecificData as? ChatMetadata ?: return
      UsageTrackerService.getInstance()
        .trackDiffAcceptAllChanges(
          metadata.addedLinesCount ?: 0,
          metadata.language,
          metadata,
          metadata.responseMode
        )
    } else if (event.status == ChatBotEvent.ToolCallFollowUpEvent.ToolCallStatus.REJECTED) {
      val metadata = event.metadata?.backendSpecificData as? ChatMetadata ?: return
      UsageTrackerService.getInstance().trackRevertCheckpoint(metadata)
    }
  }

  // Chunks from non-streaming chats are ignored. The first chunk opens the partial record before
  // its own text is added. Text and code chunks add their text, and any other chunk kind is sent
  // as an empty string so that it is still counted.
  private fun processBotResponseChunk(event: ChatBotEvent.BotResponseChunk) {
    val metadata = event.metadata.backendSpecificData as? ChatMetadata ?: return
    if (!metadata.isStreamingChat) {
      return
    } else if (event.isFirstChunk) {
      UsageTrackerService.getInstance()
        .trackConversationOfferedPartialStart(metadata.traceId, event.timeElapsed)
    }

    // The trailing elvis also turns null chunk text into an empty string.
    val textChunk =
      when (val chunk = event.responseChunk) {
        is SmlConversation.TextChunk -> chunk.text
        is SmlConversation.CodeChunk -> chunk.text
        else -> null
      }
        ?: ""
    UsageTrackerService.getInstance()
      .trackConversationOfferedPartialChunk(metadata.traceId, textChunk)
  }

  // A NotSet rating maps to null and produces no tracking call.
  private fun processUserFeedback(event: ChatBotEvent.UserFeedback) {
    val metadata = event.metadata.backendSpecificData as? ChatMetadata ?: return
    val feedbackValue = event.feedbackState.asTrackingValueOrNull()
    if (feedbackValue != null) {
      UsageTrackerService.getInstance().trackFeedbackValue(feedbackValue, metadata)
    }
  }

  private fun processQueryBoxEvent(event: ChatBotEvent.QueryBoxEvent) {
    logger.debug("QueryBox event: $event")
    UsageTrackerService.getInstance().trackQueryBoxEvent(event)
  }

  private fun processFolderContextEvent(event: ChatBotEvent.FolderContextEvent) {
    logger.debug("FolderContext event: $event")
    UsageTrackerService.getInstance().trackFolderContextEvent(event)
  }

  private fun processConversationAction(event: ChatBotEvent.ConversationAction) {
    logger.debug("ConversationAction event: $event")
    UsageTrackerService.getInstance().trackConversationAction(event)
  }

  // Maps a thumbs rating to the event name the tracker records; NotSet has no event.
  private fun MessageFeedbackModel.Rating.asTrackingValueOrNull() =
    when (this) {
      MessageFeedbackModel.Rating.Upvoted -> "cloudcode.aipp.conversation.thumbsup"
      MessageFeedbackModel.Rating.Downvoted -> "cloudcode.aipp.conversation.thumbsdown"
      MessageFeedbackModel.Rating.NotSet -> null
    }

  override fun logConfigurationEvent(event: ConfigurationEvent) {
    logger.debug("configuration event: $event")
  }

  override fun logAiExcludeEvent(event: AiExcludeEvent) {
    logger.debug("aiexclude event: $event")
  }

  override fun logGeolocationEvent(event: GeolocationEvent) {
    logger.debug("geolocation event: $event")
  }

  override fun logPromptLibraryEvent(event: PromptLibraryEvent) {
    logger.debug("prompt library event: $event")
    // Only update and invoke events are forwarded; an invoke reports just its variable count.
    when (event) {
      is PromptLibraryEvent.PromptLibraryUpdate ->
        UsageTrackerService.getInstance().trackCustomSlashCommandsUpdated(event)

      is PromptLibraryEvent.PromptLibraryInvoke ->
        UsageTrackerService.getInstance().trackPromptForChatInvoked(event.variableCount)
    }
  }

  override fun logModelProviderEvent(event: ModelProviderEvent) {
    logger.debug("model provider event: $event")
  }

  // Unlike the other handlers, this one forwards only the click source and writes no debug log
  // line.
  override fun logReleaseNotesEvent(event: ReleaseNotesUrlClickedEvent) {
    UsageTrackerService.getInstance().trackReleaseNotesOpen(event.source)
  }

  override fun logGeminiAdvertiserEvent(event: GeminiAdvertiserEvent) {
    logger.debug("gemini advertiser event: $event")
  }

  override fun logAdvertiserNotificationEvent(event: AdvertiserNotificationEvent) {
    logger.debug("advertiser notification event: $event")
  }

  override fun logServerPushNotificationEvent(event: ServerPushNotificationEvent) {
    logger.debug("server push notification event: $event")
  }

  override fun logUserTierUpgradeEvent(event: UserTierUpgradeEvent) {
    logger.debug("user tier upgrade event: $event")
  }

  override fun logChatSessionEvent(event: ChatSessionEvent) {
    logger.debug("chat session event: $event")
    UsageTrackerService.getInstance().trackChatSessionEvent(event)
  }

  override fun logRagEvent(event: RagEvent) {
    logger.debug("RAG event: $event")
  }

  override fun logRecentChatsEvent(event: RecentChatsEvent) {
    logger.debug("recent chats event: $event")
  }

  override fun logSkillsEvent(event: SkillsEvent) {
    logger.debug("Skills event: $event")
  }

  override fun logGeminiTelemetryEvent(event: GeminiTelemetryEvent) {
    logger.debug("Gemini telemetry event: $event")
  }

  // Not part of MetricsReporter, so callers must reach it through this object directly.
  fun logNextEditEvent(event: NextEditEvent) {
    logger.debug("next edit event: $event")
    UsageTrackerService.getInstance().trackNextEditEvent(event)
  }
  // These overrides call the interface's default implementations explicitly, so behaviour here is
  // whatever MetricsReporter defines.
  override fun logChangeReviewEvent(event: ChangeReviewEvent) =
    super<MetricsReporter>.logChangeReviewEvent(event)

  override fun logNextEditPredictionEvent(event: NextEditPredictionEvent) =
    super<MetricsReporter>.logNextEditPredictionEvent(event)

  override fun logUnitTestGenerationEvent(event: StudioUnitTestGenerationEvent) =
    super<MetricsReporter>.logUnitTestGenerationEvent(event)

  // Payload passed to trackNextEditEvent. Index, method, language and session fields are strings
  // as given. Headers and server processing details are nullable for events that have no server
  // response.
  data class NextEditEvent(
    val key: Key,
    val projectId: String?,
    val completionIndex: String,
    val completionMethod: String,
    val language: String,
    val ideSessionIndex: String,
    val httpHeaders: HttpHeaders?,
    val processingDetails: ServerProcessingDetails?
  ) {
    // Names the stage of a next-edit session or suggestion that the event reports.
    enum class Key {
      SESSION_OFFERED,
      SESSION_REJECTED,
      SESSION_IGNORED,
      SESSION_STARTED,
      SESSION_COMPLETED,
      SUGGESTION_DISPLAYED,
      SUGGESTION_ACCEPTED,
      SUGGESTION_ACCEPTED_REDO,
      SUGGESTION_IGNORED,
      SUGGESTION_REJECTED,
      SUGGESTION_REJECTED_UNDO
    }
  }
}
