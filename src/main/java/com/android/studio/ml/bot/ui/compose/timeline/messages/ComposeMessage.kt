package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap

import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.bot.MessageFeedbackModel
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ChunkContainer
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.util.CitationUtils
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileUsage
import com.intellij.openapi.util.TextRange
import com.intellij.util.concurrency.annotations.RequiresEdt

/** Represents a distinct message in the chat timeline. */
public sealed interface ComposeMessage {

  public val id: Long

  /** The chunks that make up this message. */
  public val chunks: List<ComposeChunk>

  public val conversationId: String

  /**
   * Retrieves citations associated with a specific code snippet within this message.
   *
   * The snippet is located by its first occurrence in the joined raw markdown of the response, and
   * the citations overlapping that range are returned.
   */
  public fun getCitationsForCode(codeText: String): List<Citation> {
    // Only bot responses carry citations.
    if (this !is BotResponse) return emptyList()
    val rawBotResponse =
      chunks.filterIsInstance<ComposeChunk.UnifiedMarkdown>().joinToString("") { it.rawMarkdown }
    // Only the first occurrence is matched, so when the same code appears twice the first copy's
    // citations are returned. Offsets count only UnifiedMarkdown text; other chunk types add
    // nothing to the joined string.
    val codeStart = rawBotResponse.indexOf(codeText)
    if (codeStart == -1) {
      return emptyList()
    }
    // The end is start plus length. For example, "Hi\nfoo()" with codeText "foo()" gives start 3
    // and range 3..8.
    val codeStartEndRange = TextRange(codeStart, codeStart + codeText.length)
    return CitationUtils.getCitationsForRange(citations, codeStartEndRange)
  }

  /**
   * Retrieves integration metadata associated with code blocks within this message.
   *
   * @return The integration metadata of this message, or an empty list if this is not a
   *   BotResponse.
   */
  public fun getCodeBlockIntegrationMetadata(): List<IntegrateCodeBlockMetadata> {
    if (this is BotResponse) {
      // This returns a new list, so later additions to the state list do not show in it.
      return codeBlockIntegrationMetadata.toList()
    } else {
      return emptyList()
    }
  }

  /** Returns the file change whose index matches [chunkIndex], or null if there is none. */
  public fun getCodeBlockIntegrationMetadataForCode(
    chunkIndex: Int
  ): IntegrateCodeBlockMetadata.FileChange? {
    if (this !is BotResponse) {
      return null
    }
    return codeBlockIntegrationMetadata
      .filterIsInstance<IntegrateCodeBlockMetadata.FileChanges>()
      .flatMap { it.fileChanges }
      .firstOrNull { it.index.toInt() == chunkIndex }
  }

  /**
   * User messages appear in the timeline as the user writes them.
   *
   * @param avatar The user's avatar image.
   * @param imageAttachments Image files attached to this user message.
   * @param otherAttachments Non-image files attached to this user message.
   */
  public data class UserQuestion(
    override val id: Long,
    override val chunks: List<ComposeChunk>,
    override val conversationId: String,
    val avatar: ImageBitmap?,
    val imageAttachments: List<ImageAttachment>,
    val otherAttachments: List<Attachment>,
  ) : ComposeMessage {
    init {
      // This throws IllegalStateException at construction if an image is placed in
      // otherAttachments.
      check(otherAttachments.none { it is ImageAttachment }) {
        "Image attachments must be added to imageAttachments, not to otherAttachments"
      }
    }

    /**
     * conversationId is not printed, and chunks are shown only as a count.
     */
    override fun toString(): String =
      "UserQuestion(id=$id, chunks=${chunks.size}, avatar=$avatar, imageAttachments=$imageAttachments, otherAttachments=$otherAttachments)"

    /**
     * Returns the user's text, markdown and fenced code chunks joined by newlines and trimmed.
     */
    public fun userPromptText(): String =
      chunks
        .joinToString("\n") {
          // This when has no else branch, so every new chunk type needs a branch here. Non-text
          // chunks still add a "\n" separator, and trim only strips the ends.
          when (it) {
            is ComposeChunk.Text -> it.text
            is ComposeChunk.Code -> "```\n${it.markdownBlock.content}\n```"
            is ComposeChunk.Markdown -> it.rawMarkdown
            is ComposeChunk.UnifiedMarkdown -> it.rawMarkdown
            is ComposeChunk.Actions,
            // Return empty string for non-text content
            is ComposeChunk.BlockedCode,
            is ComposeChunk.Citations,
            is ComposeChunk.FileUsage,
            is ComposeChunk.Error,
            is ComposeChunk.ToolCall<*>,
            is ComposeChunk.ActiveThought,
            is ComposeChunk.CompletedThought,
            is PlanStepChunk,
            is ComposeChunk.PlanComments -> ""
          }
        }
        .trim()
  }

  /**
   * Bot responses displayed in the timeline.
   *
   * @param initialChunks The initial chunks to display in the timeline.
   * @param citations Citations for the response's text and code.
   * @param webCitations Web citations.
   * @param promptCitations Prompt citations.
   * @param fileUsage List of files that were included in this message's context.
   * @param inProgress `true` while this message is still being received, `false` once it is
   *   complete.
   * @param feedbackModel If the user has left feedback, this is the feedback that they left.
   * @param codeBlockIntegrationMetadata Integration metadata associated with code blocks.
   * @param initialModelProviderClass Model provider classes used while no chunk reports its own.
   */
  public data class BotResponse(
    override val id: Long,
    override val conversationId: String,
    val initialChunks: List<ComposeChunk> = emptyList(),
    val citations: SnapshotStateList<Citation> = SnapshotStateList(),
    val webCitations: SnapshotStateList<Citation> = SnapshotStateList(),
    val promptCitations: SnapshotStateList<Citation> = SnapshotStateList(),
    val fileUsage: MutableState<FileUsage> = mutableStateOf(FileUsage()),
    val inProgress: MutableState<Boolean> = mutableStateOf(true),
    val feedbackModel: MutableState<MessageFeedbackModel?> = mutableStateOf(null),
    val codeBlockIntegrationMetadata: SnapshotStateList<IntegrateCodeBlockMetadata> = SnapshotStateList(),
    val initialModelProviderClass: SnapshotStateList<String> = SnapshotStateList(),
  ) : ComposeMessage, ChunkContainer {

    /**
     * Callers get a new list rather than the mutable state list, so they cannot change it.
     */
    override val chunks: List<ComposeChunk>
      get() = _chunks.toList()

    /**
     * Later chunks live only here, so data class equals, hashCode and copy() ignore them. A copy()
     * starts again from initialChunks.
     */
    private val _chunks = mutableStateListOf<ComposeChunk>().apply { addAll(initialChunks) }

    val hasChunks = derivedStateOf { _chunks.isNotEmpty() }
    val hasWebCitations = derivedStateOf { webCitations.isNotEmpty() }
    val hasPromptCitations = derivedStateOf { promptCitations.isNotEmpty() }
    val hasIncludedFiles = derivedStateOf { fileUsage.value.includedFiles.isNotEmpty() }

    val modelProviderClasses =
      derivedStateOf {
        // Chunk-reported classes take priority, and initialModelProviderClass is used only when no
        // chunk reports one. distinct keeps first-seen order.
        _chunks
          .mapNotNull { it.metadata?.modelProviderClass }
          .ifEmpty { initialModelProviderClass }
          .distinct()
      }

    /**
     * Seeded from the first initial chunk that reports a value; appendChunk and replaceChunk fill
     * it only while it is null.
     */
    var modelId by mutableStateOf(initialChunks.firstNotNullOfOrNull { it.metadata?.modelId })
    var modelDisplayName by mutableStateOf(initialChunks.firstNotNullOfOrNull { it.metadata?.modelDisplayName })

    /** Append a new chunk to the timeline. */
    @RequiresEdt
    override fun appendChunk(chunk: ComposeChunk) {
      _chunks.add(chunk)
      // The first non-null model id wins, and later chunks never overwrite it.
      if (modelId == null) {
        chunk.metadata?.modelId?.let { capturedModelId -> modelId = capturedModelId }
      }
      if (modelDisplayName == null) {
        chunk.metadata?.modelDisplayName?.let { capturedModelDisplayName -> modelDisplayName = capturedModelDisplayName }
      }
    }

    /** Replace an existing chunk with a new one. */
    @RequiresEdt
    override fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
      val idx = _chunks.indexOf(old)

      // A missing old chunk is ignored. indexOf compares by equality, so the first equal chunk is
      // the one replaced.
      if (idx < 0) {
        // The chunk was not found. Just return without doing anything.
        return
      }
      _chunks[idx] = new
      if (modelId == null) {
        new.metadata?.modelId?.let { capturedModelId -> modelId = capturedModelId }
      }
      if (modelDisplayName == null) {
        new.metadata?.modelDisplayName?.let { capturedModelDisplayName -> modelDisplayName = capturedModelDisplayName }
      }
    }

    /** Clear all chunks. If traceId is provided, only clear chunks with that traceId. */
    @RequiresEdt
    public fun clearChunks(traceId: String? = null) {
      // A null traceId removes every chunk. Otherwise chunks without metadata are kept. modelId
      // and modelDisplayName are not reset.
      _chunks.removeAll { traceId == null || it.metadata?.traceId == traceId }
    }

    /**
     * Only the chunk count is printed, not the chunk contents.
     */
    override fun toString(): String =
      "BotResponse(chunks=${chunks.size}, id=$id, citations=$citations, inProgress=${inProgress.value}, feedbackModel=${feedbackModel.value})"
  }
}
