/*
 * Models one chat exchange as a sequence of events that share a conversationId. A Request starts
 * the exchange, with a new random UUID unless one is given. The answer then arrives as
 * ResponseChunk subtypes (text, code, thoughts, citations, file usage, tool calls and their
 * results, planning-mode messages, IDE history) and ends with EndOfMessage. Every chunk carries
 * SmlMetadata. text is empty unless a subtype supplies it. BlockedCodeChunk and ErrorChunk compute
 * their text each time it is read, from the bundle and from the error.
 */
package com.android.studio.ml

import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import java.util.UUID

/** A fresh id that ties a request to the chunks of its response. */
fun generateConversationId(): String = UUID.randomUUID().toString()

/** One event of a chat conversation: the user's request, a piece of the answer, or its end. */
sealed class SmlConversation {
  // Links each chunk to the request it answers. Chunks created for a request should reuse that
  // request's id.
  abstract val conversationId: String

  // Because each default id is a new UUID, two Requests with the same text but default ids are not
  // equal as data classes.
  data class Request(
    val text: String,
    override val conversationId: String = generateConversationId(),
    val attachments: List<Attachment> = emptyList(),
    val markdown: Boolean = false,
    val inlineReferenceRanges: List<TextRange> = emptyList(),
  ) : SmlConversation() {
    /**
     * isMarkdown and content are read-only aliases of markdown and text.
     */
    val isMarkdown: Boolean get() = markdown
    val content: String get() = text
  }

  /** A piece of the model's answer. */
  sealed class ResponseChunk : SmlConversation() {
    abstract val metadata: SmlMetadata
    /**
     * Empty by default, so any chunk's text can be read without checking its type. Chunks that
     * only carry data, such as citations, tool calls or EndOfMessage, keep it empty.
     */
    open val text: String get() = ""
  }

  // A piece of answer text. verified defaults to false, and a thoughtSignature is optional.
  data class TextChunk(
    override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val verified: Boolean = false,
    val topics: List<Topic> = emptyList(),
    val thoughtSignature: String? = null,
  ) : ResponseChunk()

  // Code from the answer. The language is nullable. Fragments, errors, precomputed dependencies
  // and actions all default to empty lists.
  data class CodeChunk(
    override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val language: MimeType?,
    val fragments: List<CodeFragment> = emptyList(),
    val errors: List<String> = emptyList(),
    val precomputedDependencies: List<DependencyInfo> = emptyList(),
    val actions: List<CodeBlockAction> = emptyList(),
    val thoughtSignature: String? = null,
  ) : ResponseChunk()

  // Holds no code. Its text is a fixed bundle message, looked up on every read.
  data class BlockedCodeChunk(
    override val conversationId: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk() {
    override val text: String get() = SmlBundle.message("sml.studiobot.timeline.blocked.code.html")
  }

  // A summary of the answer, given as its own text.
  data class SummaryChunk(
    override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  // A step of the model's reasoning, with an optional header and signature, and extra named string
  // parts.
  data class ThoughtChunk(
    override val text: String,
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val header: String? = null,
    val thoughtSignature: String? = null,
    val extraParts: Map<String, String> = emptyMap(),
  ) : ResponseChunk()

  // The citations of the answer, given as a list rather than as text.
  data class CitationsChunk(
    override val conversationId: String,
    val citations: List<Citation>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  // Reports a file the answer used.
  data class FileUsageChunk(
    override val conversationId: String,
    val fileUsage: FileUsage,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  // An error inside the answer, with optional action items.
  data class ErrorChunk(
    override val conversationId: String,
    val error: ModelError,
    override val metadata: SmlMetadata,
    val actions: List<ActionItem> = emptyList(),
  ) : ResponseChunk() {
    /**
     * Mirrors the error's message. For example, Generic(null) reads as "An unknown error
     * occurred."
     */
    override val text: String get() = error.message
  }

  /** A tool call that the model asked for, while it runs. It is not persisted. */
  data class ToolCallChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val toolHandler: ToolHandler?,
    val args: Map<String, Any?>,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  // The result of a live tool call. Unlike RestoredToolCallChunk, it can carry a responseStatus,
  // and its toolCallMetadata has a default value.
  data class ToolCallResponseChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val args: Map<String, Any?>,
    val response: Response,
    val responseMimeType: MimeType?,
    val image: ImageAttachment?,
    override val metadata: SmlMetadata,
    val toolCallMetadata: ToolCallMetadata = ToolCallMetadata(),
    val responseStatus: ChatBotEvent.ToolCallResponse.ToolCallResponseStatus? = null,
    val fileChanges: List<FileChange> = emptyList(),
    val thoughtSignature: String? = null,
  ) : ResponseChunk()

  /** A tool call with its response, read back from the history. */
  data class RestoredToolCallChunk(
    override val conversationId: String,
    val toolCallId: String,
    val tool: Tool<*>,
    val args: Map<String, Any?>,
    val response: Response,
    val responseMimeType: MimeType?,
    val image: ImageAttachment?,
    override val metadata: SmlMetadata,
    val toolCallMetadata: ToolCallMetadata,
    val fileChanges: List<FileChange> = emptyList(),
    val thoughtSignature: String? = null,
  ) : ResponseChunk()

  // Messages of planning mode: a plan was approved, comments were made on a file, or a passing
  // message was shown.
  sealed class PlanningModeChunk : ResponseChunk() {
    data class PlanApproved(
      override val conversationId: String,
      override val metadata: SmlMetadata,
    ) : PlanningModeChunk()

    /**
     * Carries the path of the commented file and the prompt text built from the comments.
     */
    data class Comments(
      override val conversationId: String,
      override val metadata: SmlMetadata,
      val filePath: String,
      val promptString: String,
    ) : PlanningModeChunk()

    /**
     * The only planning-mode chunk that carries text of its own.
     */
    data class EphemeralMessage(
      override val conversationId: String,
      override val metadata: SmlMetadata,
      override val text: String,
    ) : PlanningModeChunk()
  }

  /** What happened in the IDE (edits, external changes) since the previous request. */
  data class IdeHistoryChunk(
    override val conversationId: String,
    val files: List<String>,
    val historyEvents: String?,
    val changeSetId: Long,
    override val metadata: SmlMetadata,
  ) : ResponseChunk()

  /** The end of a response, with what the whole answer offers. */
  data class EndOfMessage(
    override val conversationId: String,
    override val metadata: SmlMetadata,
    val topics: List<Topic> = emptyList(),
    val nameSuggestions: NameSuggestions? = null,
    val codeBlockMetadata: List<IntegrateCodeBlockMetadata> = emptyList(),
    val actions: List<ActionItem> = emptyList(),
  ) : ResponseChunk()
}
