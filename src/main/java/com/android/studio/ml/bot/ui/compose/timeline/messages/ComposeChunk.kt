/*
 * A sealed family of data records that describes each piece of a conversation message shown in the
 * timeline: plain text, parsed markdown, code blocks, tool calls, errors, citations, action lists,
 * file usage, plan comments and model thinking. Every variant carries the id of its message plus
 * optional model metadata. UnifiedMarkdown, ActiveThought and ThoughtSection hold Compose snapshot
 * state, so content appended to them in place is observed by the UI without building a new chunk.
 * Most variants override toString to pass long markdown and code through ellipsize(200) and to
 * leave out some fields.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.onboarding.RichText
import com.android.studio.ml.util.ellipsize
import com.android.tools.idea.studiobot.ActionItem
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypes
import org.jetbrains.annotations.Nls
import org.jetbrains.jewel.markdown.MarkdownBlock

/**
 * Metadata is nullable here because BlockedCode, Actions, FileUsage and Error default it to null,
 * while the other variants require a value.
 */
sealed interface ComposeChunk {
  val messageId: Long
  val metadata: SmlMetadata?

  data class Text(
    val text: String,
    val attachments: List<Attachment>,
    val inlineReferenceRanges: List<TextRange>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {

    // Attachments and inlineReferenceRanges are left out of this string.
    override fun toString() = "TextChunk(text=$text, messageId=$messageId, metadata=$metadata)"
  }

  data class Markdown(
    @param:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val actions: List<ChunkAction> = emptyList(),
  ) : ComposeChunk {
    /**
     * Only rawMarkdown is ellipsized; markdownBlocks and actions are printed in full.
     */
    override fun toString() =
      "TextChunk(actions=$actions, markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
  }

  /**
   * Groups other chunks in a SnapshotStateList, so addChunk and replaceChunk mutate that list in
   * place; a data-class copy shares the same list instance rather than a new one.
   */
  data class UnifiedMarkdown(
    val chunks: SnapshotStateList<ComposeChunk>,
    @param:Nls(capitalization = Nls.Capitalization.Sentence) val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {

    /**
     * Appending is a snapshot-state write, so composables reading chunks recompose.
     */
    fun addChunk(chunk: ComposeChunk) {
      chunks += chunk
    }

    /**
     * Index must lie in 0 until chunks.size, otherwise the list's set throws
     * IndexOutOfBoundsException.
     */
    fun replaceChunk(index: Int, merged: ComposeChunk) {
      chunks[index] = merged
    }

    override fun toString() =
      "UnifiedMarkdownChunk(markdown='${rawMarkdown.ellipsize(200)}', markdownBlocks='$markdownBlocks', messageId=$messageId, metadata=$metadata)"
  }

  /**
   * Keeps the raw argument map next to the typed parsedArgs; response, responseMimeType and image
   * stay null when the call carries none.
   */
  data class ToolCall<Args>(
    val toolCallId: String,
    val tool: Tool<Args>,
    val toolHandler: ToolHandler?,
    val args: Map<String, Any?>,
    val parsedArgs: Args,
    val response: Response?,
    val responseMimeType: MimeType?,
    val image: ImageAttachment?,
    val fileChanges: List<FileChange> = emptyList(),
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    override fun toString() =
      "ToolCall(toolCallId=$toolCallId, tool=$tool, toolHandler=$toolHandler, args=$args, parsedArgs=$parsedArgs, response=$response, responseMimeType=${responseMimeType?.toString() ?: "null"}, image=$image, fileChanges=$fileChanges, messageId=$messageId, metadata=$metadata)"
  }

  /**
   * Added and deleted line counts for one file, attached to a Code chunk through codeDiffStats.
   */
  data class CodeDiffStats(val fileName: String, val addedLines: Int, val deletedLines: Int)

  /**
   * fileType is computed once at construction from code.language. A null anywhere in the chain
   * makes the cast throw, and runCatching turns that into PLAIN_TEXT. Because it is declared in
   * the body, it plays no part in equals or copy.
   */
  data class Code(
    val code: SmlConversation.CodeChunk,
    val markdownBlock: MarkdownBlock.CodeBlock.FencedCodeBlock,
    val actions: List<ChunkAction>,
    val isFinished: Boolean = false,
    val codeDiffStats: CodeDiffStats? = null,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk {
    // Falls back to plain text when the code's language has no associated file type.
    val fileType: FileType =
      runCatching { code.language?.ideLanguage()?.associatedFileType as FileType }.getOrDefault(FileTypes.PLAIN_TEXT)

    /**
     * Code and markdownBlock are ellipsized through their own toString output.
     */
    override fun toString() =
      "CodeChunk(actions=$actions, code=${code.toString().ellipsize(200)}, markdownBlock=${markdownBlock.toString().ellipsize(200)}, messageId=$messageId, metadata=$metadata, fileType=$fileType)"
  }

  /**
   * Holds only identifiers, with no code content.
   */
  data class BlockedCode(override val messageId: Long, override val metadata: SmlMetadata? = null) :
    ComposeChunk {
    override fun toString() = "BlockedCodeChunk(messageId=$messageId, metadata=$metadata)"
  }

  data class Actions(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val actions: List<ActionItem> = listOf(),
  ) : ComposeChunk {
    override fun toString() = "ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
  }

  /**
   * The default names the fully qualified FileUsage class because the simple name here resolves to
   * this nested chunk type.
   */
  data class FileUsage(
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val fileUsage: com.android.tools.idea.studiobot.FileUsage = com.android.tools.idea.studiobot.FileUsage(),
  ) : ComposeChunk {
    override fun toString() = "FileUsageChunk(fileUsage=$fileUsage, messageId=$messageId, metadata=$metadata)"
  }

  /**
   * Title and severity are read through from error on each access rather than stored.
   */
  data class Error(
    @param:Nls(capitalization = Nls.Capitalization.Sentence) @RichText.Markdown val rawMarkdown: String,
    val markdownBlocks: List<MarkdownBlock>,
    override val messageId: Long,
    override val metadata: SmlMetadata? = null,
    val error: ModelError,
    val actions: List<ActionItem> = listOf(),
  ) : ComposeChunk {
    @get:Nls(capitalization = Nls.Capitalization.Title)
    val title: String
      get() = error.title

    val severity: ModelError.Severity
      get() = error.severity

    /**
     * Each markdown block is ellipsized separately, so the list size is kept while long entries
     * are shortened.
     */
    override fun toString() =
      "ErrorChunk(error=$error, markdownBlocks='${markdownBlocks.map { it.toString().ellipsize(200) }}', rawMarkdown='${rawMarkdown.ellipsize(200)}', messageId=$messageId, metadata=$metadata)ActionsChunk(actions=$actions, messageId=$messageId, metadata=$metadata)"
  }

  data class Citations(
    override val messageId: Long,
    override val metadata: SmlMetadata,
    val citations: List<Citation>,
  ) : ComposeChunk {
    override fun toString() = "CitationsChunk(messageId=$messageId, metadata=$metadata, citations=$citations)"
  }

  /**
   * Lets callers read sections from a thought chunk whether it is still streaming or finished.
   */
  sealed interface Thinking : ComposeChunk {
    val sections: List<ThoughtSection>
  }

  /**
   * A SnapshotStateList lets sections be added while thinking is in progress; CompletedThought
   * takes a plain List plus durationMs.
   */
  data class ActiveThought(
    override val sections: SnapshotStateList<ThoughtSection>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : Thinking {
    override fun toString() = "ActiveThoughtChunk(sections=$sections, messageId=$messageId, metadata=$metadata)"
  }

  data class CompletedThought(
    val durationMs: Long,
    override val sections: List<ThoughtSection>,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : Thinking {
    override fun toString() =
      "ThoughtSummaryChunk(durationMs=$durationMs, sections=$sections, messageId=$messageId, metadata=$metadata)"
  }

  /**
   * The text is MutableState, so a section's text can be updated in place.
   */
  data class ThoughtSection(val header: String?, val text: MutableState<String>)

  /**
   * With no toString override, the generated data-class toString prints every field, including
   * comments and path.
   */
  data class PlanComments(
    val comments: MarkdownArtifactComments,
    val path: String,
    override val messageId: Long,
    override val metadata: SmlMetadata,
  ) : ComposeChunk
}
