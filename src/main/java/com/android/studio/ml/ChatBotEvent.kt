package com.android.studio.ml

import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.tools.idea.studiobot.MimeType

/** Something the user did in the chat that a model provider may report. */
sealed interface ChatBotEvent {
  /** A piece of an answer arrived. */
  data class BotResponseChunk(
    val responseChunk: SmlConversation.ResponseChunk,
    val isFirstChunk: Boolean,
    val metadata: SmlMetadata,
    val timeElapsed: kotlin.time.Duration,
  ) : ChatBotEvent

  /** An answer was complete. */
  data class BotResponse(
    val metadata: SmlMetadata,
    val timeElapsed: kotlin.time.Duration,
    val timeToFirstToken: kotlin.time.Duration,
    val mode: ChatMode,
    /** What else the caller measured of the answer, if anything. */
    val details: Any? = null,
  ) : ChatBotEvent {
    enum class ChatMode { CHAT, AGENT_MODE, PLANNING, QUICK_EDIT }
  }

  /** An answer failed. */
  data class BotResponseError(val metadata: SmlMetadata, val throwable: Throwable) : ChatBotEvent

  /** The model called a tool. */
  data class ToolCallEvent(val toolCallId: String, val toolName: String, val metadata: SmlMetadata) : ChatBotEvent

  /** What became of a tool call's proposed change. */
  data class ToolCallFollowUpEvent(
    val toolCallId: String,
    val toolName: String,
    val status: ToolCallStatus,
    val metadata: SmlMetadata?,
  ) : ChatBotEvent {
    enum class ToolCallStatus { PROPOSED, ACCEPTED_MANUALLY, AUTO_ACCEPTED, REJECTED }
  }

  /** A tool call answered. */
  data class ToolCallResponse(
    val toolCallId: String,
    val toolName: String,
    val status: ToolCallResponseStatus?,
    val metadata: SmlMetadata,
    val toolResult: ToolCallResult?,
  ) : ChatBotEvent {
    enum class ToolCallResponseStatus { SUCCESS, ERROR_OCCURRED, REJECTED_BY_USER, BLOCKED, INVALID_CALL }

    sealed interface ToolCallResult {
      data class UpdateDepsRefactoringToolResult(val artifacts: List<String>) : ToolCallResult
    }
  }

  /** Something the user did in the context drawer. */
  data class ContextDrawerEvent(val type: ContextDrawerEventType) : ChatBotEvent

  /** The user worked with the query box's @-references and completion. */
  data class QueryBoxEvent(val type: QueryBoxEventType, val metadata: QueryBoxEventMetadata? = null) : ChatBotEvent

  /** What a query-box event was about, e.g. the category of the reference added. */
  data class QueryBoxEventMetadata(val referenceCategory: String)

  enum class QueryBoxEventType { REFERENCE_ADDED, REFERENCE_DELETED, COMPLETION_STARTED, COMPLETION_DISMISSED }

  enum class ContextDrawerEventType { CONTEXT_DRAWER_ITEM_ADDED, CONTEXT_DRAWER_ITEM_REMOVED }

  /** How the agent's pending changes of files were resolved in the changes drawer. */
  sealed interface ChangesDrawerEvent : ChatBotEvent {
    enum class FinalResolutionAction(val type: Type) {
      ACCEPT_ALL(Type.DRAWER_ACCEPTANCE),
      ACCEPT_INDIVIDUAL(Type.INDIVIDUAL),
      REJECT_ALL(Type.DRAWER_REJECTION),
      REJECT_INDIVIDUAL(Type.INDIVIDUAL),
      RESOLVED_IN_EDITOR(Type.EDITOR),
      ACCEPT_ALL_CLOSED_IDE(Type.DRAWER_ACCEPTANCE);

      enum class Type { DRAWER_ACCEPTANCE, DRAWER_REJECTION, INDIVIDUAL, EDITOR }
    }

    data class ChangeResolved(
      val interactedChunkRegions: Int,
      val acceptedModifiedChunks: Int,
      val autoAcceptedModifiedChunks: Int,
      val rejectedModifiedChunks: Int,
      val autoRejectedModifiedChunks: Int,
      val iteratedChunks: Int,
      val resolutionReason: FinalResolutionAction,
      val toolCallIds: List<String>,
      val metadata: SmlMetadata?,
    ) : ChangesDrawerEvent {
      /** Chunks the user accepted one by one (in the editor or the drawer). */
      val chunksAcceptedInEditorCount: Int get() = acceptedModifiedChunks

      /** Chunks accepted all at once from the drawer. */
      val chunksAcceptedInDrawerCount: Int get() = autoAcceptedModifiedChunks

      val totalChunksCount: Int get() = interactedChunkRegions
    }
  }


  /** The user rated an answer, optionally saying what was wrong with it. */
  data class UserFeedback(
    val feedbackState: MessageFeedbackModel.Rating,
    val issueType: IssueType? = null,
    val comment: String? = null,
    val metadata: SmlMetadata,
  ) : ChatBotEvent {
    enum class IssueType {
      INACCURATE,
      NOT_HELPFUL,
      HARMFUL,
      OTHER,
    }
  }

  /** A button under an answer was used. */
  data class ActionInvoked(val metadata: SmlMetadata, val action: FollowUpAction, val language: MimeType?) : ChatBotEvent

  /** A button under an answer did its work. */
  data class ActionResult(
    val metadata: SmlMetadata,
    val action: FollowUpAction,
    val language: MimeType?,
    val success: Boolean,
  ) : ChatBotEvent

  /** The buttons under answers, as usage statistics name them. */
  enum class FollowUpAction {
    INSERT_AT_CURSOR,
    MERGE_SUGGESTION,
    SCRATCH_FILE,
    NEW_FILE,
    NAME_SUGGESTIONS,
    INSERT_RESOURCES,
    INSERT_MANIFEST,
    INSERT_DEPENDENCIES,
    BROWSE_TOPIC,
    APPLY_CHANGES,
    ACCEPT_CHANGES;

    companion object {
      fun fromChunkAction(action: ChunkAction): FollowUpAction =
        when (action) {
          is ChunkAction.InsertAtCursor -> INSERT_AT_CURSOR
          is ChunkAction.MergeSuggestion -> MERGE_SUGGESTION
          is ChunkAction.ScratchFile -> SCRATCH_FILE
          is ChunkAction.InsertIntoNewFile -> NEW_FILE
          is ChunkAction.InsertNameSuggestions -> NAME_SUGGESTIONS
          is ChunkAction.InsertResources -> INSERT_RESOURCES
          is ChunkAction.InsertManifest -> INSERT_MANIFEST
          is ChunkAction.InsertDependencies -> INSERT_DEPENDENCIES
          is ChunkAction.BrowseTopicAction -> BROWSE_TOPIC
          is ChunkAction.ApplyChanges -> APPLY_CHANGES
          is ChunkAction.AcceptChanges -> ACCEPT_CHANGES
        }
    }
  }

  /** How parsing a code block of an answer went. */
  data class ParseResult(
    val metadata: SmlMetadata,
    val language: MimeType?,
    val success: Boolean,
    val hasErrors: Boolean,
    val errorWhileParsing: Boolean,
  ) : ChatBotEvent

  /** Where in the IDE a chat query came from. */
  enum class EntryPoint {
    OTHER,
    OTHER_EDITOR,
    DOCUMENT,
    QUICK_EDIT,
  }

  /** The assistant was invoked from [entryPoint]. */
  data class BotInvoked(val entryPoint: EntryPoint) : ChatBotEvent

  /** The user's review of an implementation plan in planning mode. */
  sealed interface PlanningModeEvent : ChatBotEvent {
    data class PlanApproved(val sessionId: String) : PlanningModeEvent

    data class CommentsSent(val commentCount: Int, val sessionId: String) : PlanningModeEvent

    data class PlanCreated(val id: String) : PlanningModeEvent

    data class ArtifactEdited(val artifactType: String, val chatSessionId: String) : PlanningModeEvent
  }

  /** A banner of the timeline was shown. */
  /** A folder was added to or removed from the chat's context. */
  class FolderContextEvent : ChatBotEvent

  /** A dependency the answer suggested was offered. */
  class DependencySuggestion : ChatBotEvent

  /** A slash command of the query box was used. */
  class SlashAction : ChatBotEvent

  /** An action on a whole conversation (such as copying or exporting it). */
  class ConversationAction : ChatBotEvent

  data class TimelineBannerEvent(val type: BannerType, val metadata: SmlMetadata) : ChatBotEvent {
    enum class BannerType { MODEL_ISSUE }
  }
}
