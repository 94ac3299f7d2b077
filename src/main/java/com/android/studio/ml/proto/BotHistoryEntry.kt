// The chat history's stored form: one entry per conversation event, kept in a session file one
// JSON line per entry (written and read by com.android.studio.ml.bot.history.Session). The API
// follows the builder and getter style its callers use (newBuilder/setX/addAllX/xList/hasX).
package com.android.studio.ml.proto

import aida.com.google.protobuf.ByteString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.Base64

/**
 * Shared by line encoding, parsing and every toBuilder copy. Unknown keys in a line are skipped.
 * With the default settings, fields equal to their initial value are left out, so an entry with
 * only conversationId "c1" and kind PROMPT encodes as {"conversationId":"c1","kind":"PROMPT"}.
 */
internal val json = Json { ignoreUnknownKeys = true }

/** Stores bytes as Base64 text. */
internal object ByteStringSerializer : KSerializer<ByteString> {
  /**
   * Declared as a string primitive, so bytes appear in the JSON line as one quoted Base64 string.
   */
  override val descriptor = PrimitiveSerialDescriptor("ByteString", PrimitiveKind.STRING)

  /**
   * Encodes with the standard Base64 alphabet and padding: the bytes 1, 2, 3 become "AQID".
   */
  override fun serialize(encoder: Encoder, value: ByteString) =
    encoder.encodeString(Base64.getEncoder().encodeToString(value.toByteArray()))

  /**
   * Reverses the encoding. Text outside the Base64 alphabet makes the decoder throw
   * IllegalArgumentException, which propagates out of the parse of the whole line. copyFrom copies
   * the decoded array into the ByteString.
   */
  override fun deserialize(decoder: Decoder): ByteString =
    ByteString.copyFrom(Base64.getDecoder().decode(decoder.decodeString()))
}

/**
 * Each field is an internal var under a fixed JSON key, read through public getters and written
 * through the Builder. The constructor is internal, so code outside the module gets entries from
 * newBuilder or parseBotHistoryEntry. Optional message fields are nullable so that hasX can tell
 * unset from empty.
 */
@Serializable
class BotHistoryEntry internal constructor() {
  /**
   * Empty string until set; an empty value is left out of the JSON line and reads back as empty.
   */
  @SerialName("conversationId") internal var f_conversationId: String = ""
  /**
   * Null means unset; the kind getter maps it to the first constant.
   */
  @SerialName("kind") internal var f_kind: EntryKind? = null
  @SerialName("text") internal var f_text: String = ""
  /**
   * Repeated field, kept in insertion order and written as a JSON array; an empty list equals the
   * initial value and is omitted from the line.
   */
  @SerialName("attachments") internal var f_attachments: MutableList<Attachment> = mutableListOf()
  /**
   * Null until set, which is what hasPromptMetadata reports. Metadata that is set but empty is
   * still written as {} and is present again after parsing.
   */
  @SerialName("promptMetadata") internal var f_promptMetadata: PromptMetadata? = null
  @SerialName("responseMetadata") internal var f_responseMetadata: ResponseMetadata? = null
  @SerialName("block") internal var f_block: Block? = null

  val conversationId: String get() = f_conversationId
  /**
   * An unset kind reads as ENTRY_KIND_UNSPECIFIED, the first constant, so an unset kind and an
   * explicit ENTRY_KIND_UNSPECIFIED look the same to callers.
   */
  val kind: EntryKind get() = f_kind ?: EntryKind.entries.first()
  val text: String get() = f_text
  /**
   * Hands out the backing mutable list typed as List. Attachments added later through a builder
   * that wraps this same instance show up in a list obtained earlier.
   */
  val attachmentsList: List<Attachment> get() = f_attachments
  /**
   * When unset, returns a new empty PromptMetadata on each call rather than a stored one; use
   * hasPromptMetadata to tell it from a real value.
   */
  val promptMetadata: PromptMetadata get() = f_promptMetadata ?: PromptMetadata()
  fun hasPromptMetadata(): Boolean = f_promptMetadata != null
  val responseMetadata: ResponseMetadata get() = f_responseMetadata ?: ResponseMetadata()
  fun hasResponseMetadata(): Boolean = f_responseMetadata != null
  val block: Block get() = f_block ?: Block()
  fun hasBlock(): Boolean = f_block != null

  /**
   * Makes a deep copy by round trip: this entry is encoded to JSON text and decoded into a new
   * instance, so edits through the returned builder leave this entry unchanged. The cost grows
   * with the whole entry, including any Base64 image bytes inside it.
   */
  fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

  /**
   * Wraps a single instance and changes it in place. build returns that same instance rather than
   * a copy, so setters called after build still change the returned entry.
   */
  class Builder internal constructor(private val m: BotHistoryEntry) {
    fun setConversationId(value: String): Builder { m.f_conversationId = value; return this }
    fun setKind(value: EntryKind): Builder { m.f_kind = value; return this }
    fun setText(value: String): Builder { m.f_text = value; return this }
    // Appends without checking for duplicates; the same attachment added twice is stored and
    // written twice.
    fun addAttachments(value: Attachment): Builder { m.f_attachments.add(value); return this }
    fun addAllAttachments(values: Iterable<Attachment>): Builder { m.f_attachments.addAll(values); return this }
    fun setPromptMetadata(value: PromptMetadata): Builder { m.f_promptMetadata = value; return this }
    // Calls build on the given builder and stores its instance, so the stored metadata and that
    // builder share state.
    fun setPromptMetadata(value: PromptMetadata.Builder): Builder = setPromptMetadata(value.build())
    fun setResponseMetadata(value: ResponseMetadata): Builder { m.f_responseMetadata = value; return this }
    fun setResponseMetadata(value: ResponseMetadata.Builder): Builder = setResponseMetadata(value.build())
    fun setBlock(value: Block): Builder { m.f_block = value; return this }
    fun setBlock(value: Block.Builder): Builder = setBlock(value.build())
    fun build(): BotHistoryEntry = m
  }

  /**
   * Written by constant name. A stored line whose kind is not one of these names makes parsing
   * throw, because ignoreUnknownKeys covers unknown keys, not unknown enum values.
   */
  @Serializable
  enum class EntryKind { ENTRY_KIND_UNSPECIFIED, PROMPT, CODE_CHUNK, MARKDOWN_CHUNK, SUMMARY_CHUNK, THOUGHT_CHUNK, CITATIONS_CHUNK, FILE_USAGE_CHUNK, ERROR_CHUNK, END_OF_MESSAGE, BLOCKED_CODE_CHUNK, TOOL_CALL_CHUNK, PLANNING_MODE_EVENT_CHUNK, IDE_HISTORY_CHUNK, UNRECOGNIZED }

  /**
   * Image, path, id and plan comments are independent fields, not a choice of one. A builder may
   * set any mix of them, and each one present is written.
   */
  @Serializable
  class Attachment internal constructor() {
    @SerialName("image") internal var f_image: Image? = null
    /**
     * Nullable so hasPath can tell an empty path that was set from no path; the getter reads both
     * as empty.
     */
    @SerialName("path") internal var f_path: String? = null
    /**
     * Plain string with no presence flag: an empty id and an unset id look the same, and both are
     * omitted from the line.
     */
    @SerialName("id") internal var f_id: String = ""
    @SerialName("planComments") internal var f_planComments: PlanComments? = null

    /**
     * An unset image reads as a fresh Image with an empty MIME type and no bytes; hasImage tells
     * it from a real one.
     */
    val image: Image get() = f_image ?: Image()
    fun hasImage(): Boolean = f_image != null
    val path: String get() = f_path ?: ""
    fun hasPath(): Boolean = f_path != null
    val id: String get() = f_id
    val planComments: PlanComments get() = f_planComments ?: PlanComments()
    fun hasPlanComments(): Boolean = f_planComments != null

    /**
     * Copies by JSON round trip like the entry's toBuilder, so any image bytes are Base64-encoded
     * and decoded again.
     */
    fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

    class Builder internal constructor(private val m: Attachment) {
      fun setImage(value: Image): Builder { m.f_image = value; return this }
      fun setImage(value: Image.Builder): Builder = setImage(value.build())
      // Sets the nullable field, so hasPath becomes true even for an empty path.
      fun setPath(value: String): Builder { m.f_path = value; return this }
      fun setId(value: String): Builder { m.f_id = value; return this }
      fun setPlanComments(value: PlanComments): Builder { m.f_planComments = value; return this }
      fun setPlanComments(value: PlanComments.Builder): Builder = setPlanComments(value.build())
      fun build(): Attachment = m
    }

    /**
     * An image kept inline in the history: a MIME type string and its raw bytes, stored as Base64
     * text in the line.
     */
    @Serializable
    class Image internal constructor() {
      @SerialName("mimeType") internal var f_mimeType: String = ""
      /**
       * The annotation on the type routes only this field through ByteStringSerializer. An empty
       * ByteString equals the initial value and is left out of the line.
       */
      @SerialName("rawBytes") internal var f_rawBytes: @Serializable(with = ByteStringSerializer::class) ByteString = ByteString.EMPTY

      val mimeType: String get() = f_mimeType
      val rawBytes: ByteString get() = f_rawBytes

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: Image) {
        fun setMimeType(value: String): Builder { m.f_mimeType = value; return this }
        fun setRawBytes(value: ByteString): Builder { m.f_rawBytes = value; return this }
        fun build(): Image = m
      }

      companion object {
        /**
         * Starts an image with an empty MIME type and ByteString.EMPTY bytes.
         */
        @JvmStatic fun newBuilder(): Builder = Builder(Image())
      }
    }

    /**
     * One comment tied to a span given by two int indexes. Both indexes are 0 by default, and
     * nothing here checks that startIndex is at most endIndex.
     */
    @Serializable
    class PlanComment internal constructor() {
      @SerialName("comment") internal var f_comment: String = ""
      @SerialName("strippedMarkdownText") internal var f_strippedMarkdownText: String = ""
      @SerialName("startIndex") internal var f_startIndex: Int = 0
      @SerialName("endIndex") internal var f_endIndex: Int = 0

      val comment: String get() = f_comment
      val strippedMarkdownText: String get() = f_strippedMarkdownText
      val startIndex: Int get() = f_startIndex
      val endIndex: Int get() = f_endIndex

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: PlanComment) {
        fun setComment(value: String): Builder { m.f_comment = value; return this }
        fun setStrippedMarkdownText(value: String): Builder { m.f_strippedMarkdownText = value; return this }
        fun setStartIndex(value: Int): Builder { m.f_startIndex = value; return this }
        fun setEndIndex(value: Int): Builder { m.f_endIndex = value; return this }
        fun build(): PlanComment = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(PlanComment())
      }
    }

    /**
     * Wraps a list of comments so an attachment can carry them as one optional field.
     * hasPlanComments stays false until a PlanComments is set, even an empty one.
     */
    @Serializable
    class PlanComments internal constructor() {
      @SerialName("comments") internal var f_comments: MutableList<PlanComment> = mutableListOf()

      val commentsList: List<PlanComment> get() = f_comments

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: PlanComments) {
        fun addComments(value: PlanComment): Builder { m.f_comments.add(value); return this }
        // Appends in the iterable's order; comments already present stay in front.
        fun addAllComments(values: Iterable<PlanComment>): Builder { m.f_comments.addAll(values); return this }
        fun build(): PlanComments = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(PlanComments())
      }
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder(Attachment())
    }
  }

  /**
   * Extra data on a prompt entry: a markdown flag and the inline references, given as Block.Range
   * spans.
   */
  @Serializable
  class PromptMetadata internal constructor() {
    /**
     * False is the default, so a false flag is left out of the line and reads back as false.
     */
    @SerialName("isMarkdown") internal var f_isMarkdown: Boolean = false
    @SerialName("inlineReferences") internal var f_inlineReferences: MutableList<Block.Range> = mutableListOf()

    val isMarkdown: Boolean get() = f_isMarkdown
    val inlineReferencesList: List<Block.Range> get() = f_inlineReferences

    fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

    class Builder internal constructor(private val m: PromptMetadata) {
      fun setIsMarkdown(value: Boolean): Builder { m.f_isMarkdown = value; return this }
      fun addInlineReferences(value: Block.Range): Builder { m.f_inlineReferences.add(value); return this }
      // Appends in order after any references already present.
      fun addAllInlineReferences(values: Iterable<Block.Range>): Builder { m.f_inlineReferences.addAll(values); return this }
      fun build(): PromptMetadata = m
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder(PromptMetadata())
    }
  }

  /**
   * Names the model behind a response with four strings. All four default to empty, and none has a
   * presence flag.
   */
  @Serializable
  class ModelId internal constructor() {
    @SerialName("providerClass") internal var f_providerClass: String = ""
    @SerialName("providerId") internal var f_providerId: String = ""
    @SerialName("modelId") internal var f_modelId: String = ""
    @SerialName("modelDisplayName") internal var f_modelDisplayName: String = ""

    val providerClass: String get() = f_providerClass
    val providerId: String get() = f_providerId
    val modelId: String get() = f_modelId
    val modelDisplayName: String get() = f_modelDisplayName

    fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

    class Builder internal constructor(private val m: ModelId) {
      fun setProviderClass(value: String): Builder { m.f_providerClass = value; return this }
      // Property form for Kotlin assignment syntax. Its setter gets a JVM name of its own because
      // a plain setProviderClass(String) would clash on the JVM with the chained setter above,
      // which differs only in return type.
      var providerClass: String
        get() = m.providerClass
        @JvmName("assignProviderClass") set(value) { m.f_providerClass = value }
      fun setProviderId(value: String): Builder { m.f_providerId = value; return this }
      var providerId: String
        get() = m.providerId
        @JvmName("assignProviderId") set(value) { m.f_providerId = value }
      fun setModelId(value: String): Builder { m.f_modelId = value; return this }
      var modelId: String
        get() = m.modelId
        @JvmName("assignModelId") set(value) { m.f_modelId = value }
      fun setModelDisplayName(value: String): Builder { m.f_modelDisplayName = value; return this }
      var modelDisplayName: String
        get() = m.modelDisplayName
        @JvmName("assignModelDisplayName") set(value) { m.f_modelDisplayName = value }
      // Returns the builder's own instance, so values assigned through the property form after
      // build still reach it.
      fun build(): ModelId = m
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder(ModelId())
    }
  }

  /**
   * Metadata of a response entry; it carries only the model id.
   */
  @Serializable
  class ResponseMetadata internal constructor() {
    @SerialName("modelId") internal var f_modelId: ModelId? = null

    /**
     * An unset model id reads as a fresh ModelId with four empty strings; check hasModelId first.
     */
    val modelId: ModelId get() = f_modelId ?: ModelId()
    fun hasModelId(): Boolean = f_modelId != null

    fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

    class Builder internal constructor(private val m: ResponseMetadata) {
      fun setModelId(value: ModelId): Builder { m.f_modelId = value; return this }
      fun setModelId(value: ModelId.Builder): Builder = setModelId(value.build())
      fun build(): ResponseMetadata = m
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder(ResponseMetadata())
    }
  }

  /**
   * One piece of an entry: a text plus one typed block chosen among fourteen kinds. The builder
   * setters keep that choice exclusive, and blockCase reports which kind is present.
   */
  @Serializable
  class Block internal constructor() {
    /**
     * Sits beside the typed block rather than in the choice, so setting a typed block does not
     * clear it.
     */
    @SerialName("text") internal var f_text: String = ""
    @SerialName("codeBlock") internal var f_codeBlock: CodeBlock? = null
    @SerialName("textBlock") internal var f_textBlock: TextBlock? = null
    @SerialName("summaryBlock") internal var f_summaryBlock: SummaryBlock? = null
    @SerialName("thoughtBlock") internal var f_thoughtBlock: ThoughtBlock? = null
    @SerialName("citationsBlock") internal var f_citationsBlock: CitationsBlock? = null
    @SerialName("fileUsageBlock") internal var f_fileUsageBlock: FileUsageBlock? = null
    @SerialName("errorBlock") internal var f_errorBlock: ErrorBlock? = null
    @SerialName("blockedCodeBlock") internal var f_blockedCodeBlock: BlockedCodeBlock? = null
    @SerialName("actionsBlock") internal var f_actionsBlock: ActionsBlock? = null
    @SerialName("toolCallBlock") internal var f_toolCallBlock: ToolCallBlock? = null
    @SerialName("planApprovedBlock") internal var f_planApprovedBlock: PlanApprovedBlock? = null
    @SerialName("commentsBlock") internal var f_commentsBlock: CommentsBlock? = null
    @SerialName("ephemeralMessageBlock") internal var f_ephemeralMessageBlock: EphemeralMessageBlock? = null
    @SerialName("ideHistoryBlock") internal var f_ideHistoryBlock: IdeHistoryBlock? = null

    val text: String get() = f_text
    val codeBlock: CodeBlock get() = f_codeBlock ?: CodeBlock()
    fun hasCodeBlock(): Boolean = f_codeBlock != null
    val textBlock: TextBlock get() = f_textBlock ?: TextBlock()
    fun hasTextBlock(): Boolean = f_textBlock != null
    val summaryBlock: SummaryBlock get() = f_summaryBlock ?: SummaryBlock()
    fun hasSummaryBlock(): Boolean = f_summaryBlock != null
    val thoughtBlock: ThoughtBlock get() = f_thoughtBlock ?: ThoughtBlock()
    fun hasThoughtBlock(): Boolean = f_thoughtBlock != null
    val citationsBlock: CitationsBlock get() = f_citationsBlock ?: CitationsBlock()
    fun hasCitationsBlock(): Boolean = f_citationsBlock != null
    val fileUsageBlock: FileUsageBlock get() = f_fileUsageBlock ?: FileUsageBlock()
    fun hasFileUsageBlock(): Boolean = f_fileUsageBlock != null
    val errorBlock: ErrorBlock get() = f_errorBlock ?: ErrorBlock()
    fun hasErrorBlock(): Boolean = f_errorBlock != null
    val blockedCodeBlock: BlockedCodeBlock get() = f_blockedCodeBlock ?: BlockedCodeBlock()
    fun hasBlockedCodeBlock(): Boolean = f_blockedCodeBlock != null
    val actionsBlock: ActionsBlock get() = f_actionsBlock ?: ActionsBlock()
    fun hasActionsBlock(): Boolean = f_actionsBlock != null
    val toolCallBlock: ToolCallBlock get() = f_toolCallBlock ?: ToolCallBlock()
    fun hasToolCallBlock(): Boolean = f_toolCallBlock != null
    val planApprovedBlock: PlanApprovedBlock get() = f_planApprovedBlock ?: PlanApprovedBlock()
    fun hasPlanApprovedBlock(): Boolean = f_planApprovedBlock != null
    val commentsBlock: CommentsBlock get() = f_commentsBlock ?: CommentsBlock()
    fun hasCommentsBlock(): Boolean = f_commentsBlock != null
    val ephemeralMessageBlock: EphemeralMessageBlock get() = f_ephemeralMessageBlock ?: EphemeralMessageBlock()
    fun hasEphemeralMessageBlock(): Boolean = f_ephemeralMessageBlock != null
    val ideHistoryBlock: IdeHistoryBlock get() = f_ideHistoryBlock ?: IdeHistoryBlock()
    fun hasIdeHistoryBlock(): Boolean = f_ideHistoryBlock != null
    /**
     * Checks the fields in a fixed order and reports the first one set. Through the builder only
     * one is set, but a parsed line can hold several. With both codeBlock and errorBlock keys,
     * this reports CODE_BLOCK while hasErrorBlock is also true.
     */
    val blockCase: BlockCase
      get() = when {
        f_codeBlock != null -> BlockCase.CODE_BLOCK
        f_textBlock != null -> BlockCase.TEXT_BLOCK
        f_summaryBlock != null -> BlockCase.SUMMARY_BLOCK
        f_thoughtBlock != null -> BlockCase.THOUGHT_BLOCK
        f_citationsBlock != null -> BlockCase.CITATIONS_BLOCK
        f_fileUsageBlock != null -> BlockCase.FILE_USAGE_BLOCK
        f_errorBlock != null -> BlockCase.ERROR_BLOCK
        f_blockedCodeBlock != null -> BlockCase.BLOCKED_CODE_BLOCK
        f_actionsBlock != null -> BlockCase.ACTIONS_BLOCK
        f_toolCallBlock != null -> BlockCase.TOOL_CALL_BLOCK
        f_planApprovedBlock != null -> BlockCase.PLAN_APPROVED_BLOCK
        f_commentsBlock != null -> BlockCase.COMMENTS_BLOCK
        f_ephemeralMessageBlock != null -> BlockCase.EPHEMERAL_MESSAGE_BLOCK
        f_ideHistoryBlock != null -> BlockCase.IDE_HISTORY_BLOCK
        else -> BlockCase.BLOCK_NOT_SET
      }
    /**
     * Includes BLOCK_NOT_SET for a block with no typed field, such as one built with only setText.
     */
    enum class BlockCase { CODE_BLOCK, TEXT_BLOCK, SUMMARY_BLOCK, THOUGHT_BLOCK, CITATIONS_BLOCK, FILE_USAGE_BLOCK, ERROR_BLOCK, BLOCKED_CODE_BLOCK, ACTIONS_BLOCK, TOOL_CALL_BLOCK, PLAN_APPROVED_BLOCK, COMMENTS_BLOCK, EPHEMERAL_MESSAGE_BLOCK, IDE_HISTORY_BLOCK, BLOCK_NOT_SET }

    /**
     * The copy keeps whichever typed fields are present, including several if the parsed line had
     * several.
     */
    fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

    /**
     * Changes the wrapped block in place, like the other builders, and build returns that same
     * instance.
     */
    class Builder internal constructor(private val m: Block) {
      fun setText(value: String): Builder { m.f_text = value; return this }
      // Clears all fourteen typed fields before storing the new one, so the block ends up with
      // exactly this case. Calling setTextBlock and then setCodeBlock leaves hasTextBlock false
      // and blockCase CODE_BLOCK. The text field is not touched.
      fun setCodeBlock(value: CodeBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_codeBlock = value; return this }
      // Builds the given builder and stores its instance, which that builder keeps changing if it
      // is used again.
      fun setCodeBlock(value: CodeBlock.Builder): Builder = setCodeBlock(value.build())
      fun setTextBlock(value: TextBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_textBlock = value; return this }
      fun setTextBlock(value: TextBlock.Builder): Builder = setTextBlock(value.build())
      fun setSummaryBlock(value: SummaryBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_summaryBlock = value; return this }
      fun setSummaryBlock(value: SummaryBlock.Builder): Builder = setSummaryBlock(value.build())
      fun setThoughtBlock(value: ThoughtBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_thoughtBlock = value; return this }
      fun setThoughtBlock(value: ThoughtBlock.Builder): Builder = setThoughtBlock(value.build())
      fun setCitationsBlock(value: CitationsBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_citationsBlock = value; return this }
      fun setCitationsBlock(value: CitationsBlock.Builder): Builder = setCitationsBlock(value.build())
      fun setFileUsageBlock(value: FileUsageBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_fileUsageBlock = value; return this }
      fun setFileUsageBlock(value: FileUsageBlock.Builder): Builder = setFileUsageBlock(value.build())
      fun setErrorBlock(value: ErrorBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_errorBlock = value; return this }
      fun setErrorBlock(value: ErrorBlock.Builder): Builder = setErrorBlock(value.build())
      fun setBlockedCodeBlock(value: BlockedCodeBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_blockedCodeBlock = value; return this }
      fun setBlockedCodeBlock(value: BlockedCodeBlock.Builder): Builder = setBlockedCodeBlock(value.build())
      fun setActionsBlock(value: ActionsBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_actionsBlock = value; return this }
      fun setActionsBlock(value: ActionsBlock.Builder): Builder = setActionsBlock(value.build())
      fun setToolCallBlock(value: ToolCallBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_toolCallBlock = value; return this }
      fun setToolCallBlock(value: ToolCallBlock.Builder): Builder = setToolCallBlock(value.build())
      fun setPlanApprovedBlock(value: PlanApprovedBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_planApprovedBlock = value; return this }
      fun setPlanApprovedBlock(value: PlanApprovedBlock.Builder): Builder = setPlanApprovedBlock(value.build())
      fun setCommentsBlock(value: CommentsBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_commentsBlock = value; return this }
      fun setCommentsBlock(value: CommentsBlock.Builder): Builder = setCommentsBlock(value.build())
      fun setEphemeralMessageBlock(value: EphemeralMessageBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_ephemeralMessageBlock = value; return this }
      fun setEphemeralMessageBlock(value: EphemeralMessageBlock.Builder): Builder = setEphemeralMessageBlock(value.build())
      // Last of the fourteen exclusive setters. A new typed field needs its own field, getter and
      // BlockCase constant, a clearing step in each setter and a branch in blockCase; otherwise
      // two cases could be set at once.
      fun setIdeHistoryBlock(value: IdeHistoryBlock): Builder { m.f_codeBlock = null; m.f_textBlock = null; m.f_summaryBlock = null; m.f_thoughtBlock = null; m.f_citationsBlock = null; m.f_fileUsageBlock = null; m.f_errorBlock = null; m.f_blockedCodeBlock = null; m.f_actionsBlock = null; m.f_toolCallBlock = null; m.f_planApprovedBlock = null; m.f_commentsBlock = null; m.f_ephemeralMessageBlock = null; m.f_ideHistoryBlock = null; m.f_ideHistoryBlock = value; return this }
      fun setIdeHistoryBlock(value: IdeHistoryBlock.Builder): Builder = setIdeHistoryBlock(value.build())
      fun build(): Block = m
    }

    /**
     * A span given by two int indexes, each 0 when unset. It is used for inline references and
     * citation positions, with no check that the start does not exceed the end.
     */
    @Serializable
    class Range internal constructor() {
      @SerialName("startIndex") internal var f_startIndex: Int = 0
      @SerialName("endIndex") internal var f_endIndex: Int = 0

      val startIndex: Int get() = f_startIndex
      val endIndex: Int get() = f_endIndex

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: Range) {
        fun setStartIndex(value: Int): Builder { m.f_startIndex = value; return this }
        fun setEndIndex(value: Int): Builder { m.f_endIndex = value; return this }
        fun build(): Range = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(Range())
      }
    }

    /**
     * A code answer: its language and MIME type, the code split into typed fragments, error
     * strings, dependencies and the actions offered on it.
     */
    @Serializable
    class CodeBlock internal constructor() {
      /**
       * MIME type is nullable with hasMimeType, while language is a plain string for which empty
       * and unset are the same.
       */
      @SerialName("mimeType") internal var f_mimeType: String? = null
      @SerialName("language") internal var f_language: String = ""
      @SerialName("codeFragments") internal var f_codeFragments: MutableList<CodeFragment> = mutableListOf()
      @SerialName("errors") internal var f_errors: MutableList<String> = mutableListOf()
      /**
       * Dependencies are kept as coordinate and type strings and are not parsed here.
       */
      @SerialName("precomputedDependencies") internal var f_precomputedDependencies: MutableList<Dependency> = mutableListOf()
      /**
       * Actions are kept in insertion order, and duplicates are not removed.
       */
      @SerialName("actions") internal var f_actions: MutableList<CodeBlockAction> = mutableListOf()
      /**
       * Stored and written back unchanged; nullable so hasThoughtSignature can tell that it was
       * set.
       */
      @SerialName("thoughtSignature") internal var f_thoughtSignature: String? = null

      val mimeType: String get() = f_mimeType ?: ""
      fun hasMimeType(): Boolean = f_mimeType != null
      val language: String get() = f_language
      val codeFragmentsList: List<CodeFragment> get() = f_codeFragments
      val errorsList: List<String> get() = f_errors
      val precomputedDependenciesList: List<Dependency> get() = f_precomputedDependencies
      val actionsList: List<CodeBlockAction> get() = f_actions
      val thoughtSignature: String get() = f_thoughtSignature ?: ""
      fun hasThoughtSignature(): Boolean = f_thoughtSignature != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: CodeBlock) {
        // Makes hasMimeType true, even for an empty string.
        fun setMimeType(value: String): Builder { m.f_mimeType = value; return this }
        fun setLanguage(value: String): Builder { m.f_language = value; return this }
        fun addCodeFragments(value: CodeFragment): Builder { m.f_codeFragments.add(value); return this }
        fun addAllCodeFragments(values: Iterable<CodeFragment>): Builder { m.f_codeFragments.addAll(values); return this }
        fun addErrors(value: String): Builder { m.f_errors.add(value); return this }
        fun addAllErrors(values: Iterable<String>): Builder { m.f_errors.addAll(values); return this }
        fun addPrecomputedDependencies(value: Dependency): Builder { m.f_precomputedDependencies.add(value); return this }
        fun addAllPrecomputedDependencies(values: Iterable<Dependency>): Builder { m.f_precomputedDependencies.addAll(values); return this }
        fun addActions(value: CodeBlockAction): Builder { m.f_actions.add(value); return this }
        fun addAllActions(values: Iterable<CodeBlockAction>): Builder { m.f_actions.addAll(values); return this }
        fun setThoughtSignature(value: String): Builder { m.f_thoughtSignature = value; return this }
        fun build(): CodeBlock = m
      }

      /**
       * Written by constant name; a stored name outside this list makes parsing throw.
       */
      @Serializable
      enum class CodeBlockAction { CODE_BLOCK_ACTION_UNSPECIFIED, APPLY_CHANGES, ACCEPT_CHANGES, INSERT_AT_CURSOR, NEW_FILE, SCRATCH_FILE, ADD_DEPENDENCIES, INSERT_MANIFEST, INSERT_RESOURCES, COMMENT_CODE, DOCUMENT_CODE, SIMPLIFY_CODE, UNRECOGNIZED }

      @Serializable
      enum class CodeFragmentType { CODE_FRAGMENT_TYPE_UNSPECIFIED, IMPORTS, CLASS, DECLARATION, BLOCK, COMMENT, UNRECOGNIZED }

      /**
       * One piece of a code block with its own language, MIME type, fragment type and text.
       */
      @Serializable
      class CodeFragment internal constructor() {
        @SerialName("mimeType") internal var f_mimeType: String? = null
        @SerialName("language") internal var f_language: String = ""
        @SerialName("type") internal var f_type: CodeFragmentType? = null
        @SerialName("text") internal var f_text: String = ""

        val mimeType: String get() = f_mimeType ?: ""
        fun hasMimeType(): Boolean = f_mimeType != null
        val language: String get() = f_language
        /**
         * An unset type reads as CODE_FRAGMENT_TYPE_UNSPECIFIED, the first constant.
         */
        val type: CodeFragmentType get() = f_type ?: CodeFragmentType.entries.first()
        val text: String get() = f_text

        fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

        class Builder internal constructor(private val m: CodeFragment) {
          fun setMimeType(value: String): Builder { m.f_mimeType = value; return this }
          fun setLanguage(value: String): Builder { m.f_language = value; return this }
          fun setType(value: CodeFragmentType): Builder { m.f_type = value; return this }
          fun setText(value: String): Builder { m.f_text = value; return this }
          fun build(): CodeFragment = m
        }

        companion object {
          @JvmStatic fun newBuilder(): Builder = Builder(CodeFragment())
        }
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(CodeBlock())
      }
    }

    /**
     * A text answer: a verified flag, the topics it links to and an optional thought signature.
     */
    @Serializable
    class TextBlock internal constructor() {
      @SerialName("verified") internal var f_verified: Boolean = false
      @SerialName("topics") internal var f_topics: MutableList<Topic> = mutableListOf()
      @SerialName("thoughtSignature") internal var f_thoughtSignature: String? = null

      val verified: Boolean get() = f_verified
      val topicsList: List<Topic> get() = f_topics
      val thoughtSignature: String get() = f_thoughtSignature ?: ""
      fun hasThoughtSignature(): Boolean = f_thoughtSignature != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: TextBlock) {
        fun setVerified(value: Boolean): Builder { m.f_verified = value; return this }
        fun addTopics(value: Topic): Builder { m.f_topics.add(value); return this }
        fun addAllTopics(values: Iterable<Topic>): Builder { m.f_topics.addAll(values); return this }
        fun setThoughtSignature(value: String): Builder { m.f_thoughtSignature = value; return this }
        fun build(): TextBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(TextBlock())
      }
    }

    /**
     * Has no fields; its presence in a block is its whole content. Set on a block it is written as
     * "summaryBlock":{}, and parsing that back gives a present block with blockCase SUMMARY_BLOCK.
     */
    @Serializable
    class SummaryBlock internal constructor() {


      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: SummaryBlock) {
        fun build(): SummaryBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(SummaryBlock())
      }
    }

    /**
     * A thought with an optional header, an optional signature and a string map of extra parts.
     */
    @Serializable
    class ThoughtBlock internal constructor() {
      @SerialName("header") internal var f_header: String? = null
      @SerialName("thoughtSignature") internal var f_thoughtSignature: String? = null
      /**
       * Insertion-ordered map in memory, written as a JSON object keyed by the map keys.
       */
      @SerialName("extraParts") internal var f_extraParts: MutableMap<String, String> = linkedMapOf()

      val header: String get() = f_header ?: ""
      fun hasHeader(): Boolean = f_header != null
      val thoughtSignature: String get() = f_thoughtSignature ?: ""
      fun hasThoughtSignature(): Boolean = f_thoughtSignature != null
      val extraPartsMap: Map<String, String> get() = f_extraParts

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ThoughtBlock) {
        fun setHeader(value: String): Builder { m.f_header = value; return this }
        fun setThoughtSignature(value: String): Builder { m.f_thoughtSignature = value; return this }
        // Replaces the value of a key that is already present, keeping one entry per key.
        fun putExtraParts(key: String, value: String): Builder { m.f_extraParts[key] = value; return this }
        fun putAllExtraParts(values: Map<String, String>): Builder { m.f_extraParts.putAll(values); return this }
        fun build(): ThoughtBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ThoughtBlock())
      }
    }

    /**
     * A web source: its URL, an optional Range and an optional license string.
     */
    @Serializable
    class WebCitation internal constructor() {
      @SerialName("url") internal var f_url: String = ""
      @SerialName("range") internal var f_range: Range? = null
      @SerialName("license") internal var f_license: String? = null

      val url: String get() = f_url
      val range: Range get() = f_range ?: Range()
      fun hasRange(): Boolean = f_range != null
      val license: String get() = f_license ?: ""
      fun hasLicense(): Boolean = f_license != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: WebCitation) {
        fun setUrl(value: String): Builder { m.f_url = value; return this }
        var url: String
          get() = m.url
          // Assignment form, kept under its own JVM name so it does not clash with setUrl, which
          // returns Builder.
          @JvmName("assignUrl") set(value) { m.f_url = value }
        fun setRange(value: Range): Builder { m.f_range = value; return this }
        fun setRange(value: Range.Builder): Builder = setRange(value.build())
        fun setLicense(value: String): Builder { m.f_license = value; return this }
        // Assigning here, even an empty string, makes hasLicense true because the field becomes
        // non-null; reading returns empty when unset.
        var license: String
          get() = m.license
          @JvmName("assignLicense") set(value) { m.f_license = value }
        fun build(): WebCitation = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(WebCitation())
      }
    }

    /**
     * A source in a remote repository: repository URL, file path and an optional Range. hasRange
     * tells an unset range from a set range of 0 to 0.
     */
    @Serializable
    class RemoteRepositoryCitation internal constructor() {
      @SerialName("repositoryUrl") internal var f_repositoryUrl: String = ""
      @SerialName("filePath") internal var f_filePath: String = ""
      @SerialName("range") internal var f_range: Range? = null

      val repositoryUrl: String get() = f_repositoryUrl
      val filePath: String get() = f_filePath
      val range: Range get() = f_range ?: Range()
      fun hasRange(): Boolean = f_range != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: RemoteRepositoryCitation) {
        fun setRepositoryUrl(value: String): Builder { m.f_repositoryUrl = value; return this }
        fun setFilePath(value: String): Builder { m.f_filePath = value; return this }
        fun setRange(value: Range): Builder { m.f_range = value; return this }
        fun setRange(value: Range.Builder): Builder = setRange(value.build())
        fun build(): RemoteRepositoryCitation = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(RemoteRepositoryCitation())
      }
    }

    /**
     * A source in a local file: its path plus an optional Range.
     */
    @Serializable
    class LocalFileCitation internal constructor() {
      @SerialName("filePath") internal var f_filePath: String = ""
      @SerialName("range") internal var f_range: Range? = null

      val filePath: String get() = f_filePath
      val range: Range get() = f_range ?: Range()
      fun hasRange(): Boolean = f_range != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: LocalFileCitation) {
        fun setFilePath(value: String): Builder { m.f_filePath = value; return this }
        fun setRange(value: Range): Builder { m.f_range = value; return this }
        fun setRange(value: Range.Builder): Builder = setRange(value.build())
        fun build(): LocalFileCitation = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(LocalFileCitation())
      }
    }

    /**
     * Four independent lists, so one block may carry plain URLs and each kind of citation
     * together, each list in insertion order.
     */
    @Serializable
    class CitationsBlock internal constructor() {
      @SerialName("urls") internal var f_urls: MutableList<String> = mutableListOf()
      @SerialName("webCitations") internal var f_webCitations: MutableList<WebCitation> = mutableListOf()
      @SerialName("remoteRepositoryCitations") internal var f_remoteRepositoryCitations: MutableList<RemoteRepositoryCitation> = mutableListOf()
      @SerialName("localFileCitations") internal var f_localFileCitations: MutableList<LocalFileCitation> = mutableListOf()

      val urlsList: List<String> get() = f_urls
      val webCitationsList: List<WebCitation> get() = f_webCitations
      val remoteRepositoryCitationsList: List<RemoteRepositoryCitation> get() = f_remoteRepositoryCitations
      val localFileCitationsList: List<LocalFileCitation> get() = f_localFileCitations

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: CitationsBlock) {
        fun addUrls(value: String): Builder { m.f_urls.add(value); return this }
        fun addAllUrls(values: Iterable<String>): Builder { m.f_urls.addAll(values); return this }
        fun addWebCitations(value: WebCitation): Builder { m.f_webCitations.add(value); return this }
        fun addAllWebCitations(values: Iterable<WebCitation>): Builder { m.f_webCitations.addAll(values); return this }
        fun addRemoteRepositoryCitations(value: RemoteRepositoryCitation): Builder { m.f_remoteRepositoryCitations.add(value); return this }
        fun addAllRemoteRepositoryCitations(values: Iterable<RemoteRepositoryCitation>): Builder { m.f_remoteRepositoryCitations.addAll(values); return this }
        fun addLocalFileCitations(value: LocalFileCitation): Builder { m.f_localFileCitations.add(value); return this }
        fun addAllLocalFileCitations(values: Iterable<LocalFileCitation>): Builder { m.f_localFileCitations.addAll(values); return this }
        fun build(): CitationsBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(CitationsBlock())
      }
    }

    /**
     * Paths of included files, stored as plain strings in the order they were added.
     */
    @Serializable
    class FileUsageBlock internal constructor() {
      @SerialName("includedFiles") internal var f_includedFiles: MutableList<String> = mutableListOf()

      val includedFilesList: List<String> get() = f_includedFiles

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: FileUsageBlock) {
        fun addIncludedFiles(value: String): Builder { m.f_includedFiles.add(value); return this }
        fun addAllIncludedFiles(values: Iterable<String>): Builder { m.f_includedFiles.addAll(values); return this }
        fun build(): FileUsageBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(FileUsageBlock())
      }
    }

    /**
     * An error entry's data: its type and a string map of extra data.
     */
    @Serializable
    class ErrorBlock internal constructor() {
      @SerialName("type") internal var f_type: ErrorType? = null
      @SerialName("extraData") internal var f_extraData: MutableMap<String, String> = linkedMapOf()

      /**
       * Unlike the other enum getters, this one returns null when unset instead of falling back to
       * a constant, so callers have to handle null.
       */
      val type: ErrorType? get() = f_type
      fun hasType(): Boolean = f_type != null
      val extraDataMap: Map<String, String> get() = f_extraData

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ErrorBlock) {
        fun setType(value: ErrorType): Builder { m.f_type = value; return this }
        fun putExtraData(key: String, value: String): Builder { m.f_extraData[key] = value; return this }
        fun putAllExtraData(values: Map<String, String>): Builder { m.f_extraData.putAll(values); return this }
        fun build(): ErrorBlock = m
      }

      /**
       * Has no unspecified constant, so GENERIC comes first, but the getter does not fall back to
       * it. A name outside the list makes parsing throw.
       */
      @Serializable
      enum class ErrorType { GENERIC, NETWORK, UNAUTHENTICATED, SERVER_SIDE_RATE_LIMIT, CLIENT_SIDE_RATE_LIMIT, SLASH_COMMAND, GEO_BLOCK, WARNING, ERROR, REAPPEARING_ERROR, CITATION_BLOCKING_ERROR, UNRECOGNIZED }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ErrorBlock())
      }
    }

    /**
     * Marker with no fields; its presence selects BLOCKED_CODE_BLOCK, and it is written as an
     * empty object.
     */
    @Serializable
    class BlockedCodeBlock internal constructor() {


      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: BlockedCodeBlock) {
        fun build(): BlockedCodeBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(BlockedCodeBlock())
      }
    }

    /**
     * The current name and proposed replacements, kept in the order they were added.
     */
    @Serializable
    class NameSuggestions internal constructor() {
      @SerialName("currentName") internal var f_currentName: String = ""
      @SerialName("proposedNames") internal var f_proposedNames: MutableList<String> = mutableListOf()

      val currentName: String get() = f_currentName
      val proposedNamesList: List<String> get() = f_proposedNames

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: NameSuggestions) {
        fun setCurrentName(value: String): Builder { m.f_currentName = value; return this }
        fun addProposedNames(value: String): Builder { m.f_proposedNames.add(value); return this }
        fun addAllProposedNames(values: Iterable<String>): Builder { m.f_proposedNames.addAll(values); return this }
        fun build(): NameSuggestions = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(NameSuggestions())
      }
    }

    /**
     * One file edit: path, new text, a Long index, a new-file flag and optional original text.
     */
    @Serializable
    class FileChange internal constructor() {
      @SerialName("filePath") internal var f_filePath: String = ""
      @SerialName("newText") internal var f_newText: String = ""
      @SerialName("index") internal var f_index: Long = 0L
      @SerialName("isNewFile") internal var f_isNewFile: Boolean = false
      /**
       * Nullable so hasOriginalText can tell an empty original from none; the getter returns empty
       * in both cases.
       */
      @SerialName("originalText") internal var f_originalText: String? = null

      val filePath: String get() = f_filePath
      val newText: String get() = f_newText
      val index: Long get() = f_index
      val isNewFile: Boolean get() = f_isNewFile
      val originalText: String get() = f_originalText ?: ""
      fun hasOriginalText(): Boolean = f_originalText != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: FileChange) {
        fun setFilePath(value: String): Builder { m.f_filePath = value; return this }
        fun setNewText(value: String): Builder { m.f_newText = value; return this }
        fun setIndex(value: Long): Builder { m.f_index = value; return this }
        fun setIsNewFile(value: Boolean): Builder { m.f_isNewFile = value; return this }
        fun setOriginalText(value: String): Builder { m.f_originalText = value; return this }
        fun build(): FileChange = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(FileChange())
      }
    }

    /**
     * List wrapper so IntegrateCodeBlockMetadata can hold the changes as one optional field.
     */
    @Serializable
    class FileChanges internal constructor() {
      @SerialName("fileChanges") internal var f_fileChanges: MutableList<FileChange> = mutableListOf()

      val fileChangesList: List<FileChange> get() = f_fileChanges

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: FileChanges) {
        fun addFileChanges(value: FileChange): Builder { m.f_fileChanges.add(value); return this }
        fun addAllFileChanges(values: Iterable<FileChange>): Builder { m.f_fileChanges.addAll(values); return this }
        fun build(): FileChanges = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(FileChanges())
      }
    }

    /**
     * Holds an optional FileChanges; ActionsBlock keeps a list of these.
     */
    @Serializable
    class IntegrateCodeBlockMetadata internal constructor() {
      @SerialName("fileChanges") internal var f_fileChanges: FileChanges? = null

      val fileChanges: FileChanges get() = f_fileChanges ?: FileChanges()
      fun hasFileChanges(): Boolean = f_fileChanges != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: IntegrateCodeBlockMetadata) {
        fun setFileChanges(value: FileChanges): Builder { m.f_fileChanges = value; return this }
        fun setFileChanges(value: FileChanges.Builder): Builder = setFileChanges(value.build())
        fun build(): IntegrateCodeBlockMetadata = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(IntegrateCodeBlockMetadata())
      }
    }

    /**
     * Actions on an answer: topics, optional name suggestions and a list of code-integration
     * metadata.
     */
    @Serializable
    class ActionsBlock internal constructor() {
      @SerialName("topics") internal var f_topics: MutableList<Topic> = mutableListOf()
      @SerialName("nameSuggestions") internal var f_nameSuggestions: NameSuggestions? = null
      @SerialName("integrateCodeBlockMetadata") internal var f_integrateCodeBlockMetadata: MutableList<IntegrateCodeBlockMetadata> = mutableListOf()

      val topicsList: List<Topic> get() = f_topics
      val nameSuggestions: NameSuggestions get() = f_nameSuggestions ?: NameSuggestions()
      fun hasNameSuggestions(): Boolean = f_nameSuggestions != null
      val integrateCodeBlockMetadataList: List<IntegrateCodeBlockMetadata> get() = f_integrateCodeBlockMetadata

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ActionsBlock) {
        fun addTopics(value: Topic): Builder { m.f_topics.add(value); return this }
        fun addAllTopics(values: Iterable<Topic>): Builder { m.f_topics.addAll(values); return this }
        fun setNameSuggestions(value: NameSuggestions): Builder { m.f_nameSuggestions = value; return this }
        fun setNameSuggestions(value: NameSuggestions.Builder): Builder = setNameSuggestions(value.build())
        fun addIntegrateCodeBlockMetadata(value: IntegrateCodeBlockMetadata): Builder { m.f_integrateCodeBlockMetadata.add(value); return this }
        fun addAllIntegrateCodeBlockMetadata(values: Iterable<IntegrateCodeBlockMetadata>): Builder { m.f_integrateCodeBlockMetadata.addAll(values); return this }
        fun build(): ActionsBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ActionsBlock())
      }
    }

    /**
     * A topic with a URL, keywords and two matching flags. The flags are only stored; nothing here
     * matches text against them.
     */
    @Serializable
    class Topic internal constructor() {
      @SerialName("topic") internal var f_topic: String = ""
      @SerialName("url") internal var f_url: String = ""
      @SerialName("keywords") internal var f_keywords: MutableList<String> = mutableListOf()
      @SerialName("caseSensitive") internal var f_caseSensitive: Boolean = false
      @SerialName("wholeWord") internal var f_wholeWord: Boolean = false

      val topic: String get() = f_topic
      val url: String get() = f_url
      val keywordsList: List<String> get() = f_keywords
      val caseSensitive: Boolean get() = f_caseSensitive
      val wholeWord: Boolean get() = f_wholeWord

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: Topic) {
        fun setTopic(value: String): Builder { m.f_topic = value; return this }
        fun setUrl(value: String): Builder { m.f_url = value; return this }
        fun addKeywords(value: String): Builder { m.f_keywords.add(value); return this }
        fun addAllKeywords(values: Iterable<String>): Builder { m.f_keywords.addAll(values); return this }
        fun setCaseSensitive(value: Boolean): Builder { m.f_caseSensitive = value; return this }
        fun setWholeWord(value: Boolean): Builder { m.f_wholeWord = value; return this }
        fun build(): Topic = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(Topic())
      }
    }

    /**
     * A dependency as two strings, its coordinate and its type.
     */
    @Serializable
    class Dependency internal constructor() {
      @SerialName("coordinate") internal var f_coordinate: String = ""
      @SerialName("type") internal var f_type: String = ""

      val coordinate: String get() = f_coordinate
      val type: String get() = f_type

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: Dependency) {
        fun setCoordinate(value: String): Builder { m.f_coordinate = value; return this }
        fun setType(value: String): Builder { m.f_type = value; return this }
        fun build(): Dependency = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(Dependency())
      }
    }

    /**
     * One argument of a tool call: its name, a string value and an optional typed JSON value.
     */
    @Serializable
    class ToolCallArg internal constructor() {
      @SerialName("argName") internal var f_argName: String = ""
      @SerialName("argValue") internal var f_argValue: String = ""
      /**
       * Holds any JSON element as is, written inline in the line rather than as a quoted string.
       */
      @SerialName("argTypedValue") internal var f_argTypedValue: JsonElement? = null

      val argName: String get() = f_argName
      val argValue: String get() = f_argValue
      /**
       * An unset value reads as JsonNull; check hasArgTypedValue to tell that from a stored value.
       */
      val argTypedValue: JsonElement get() = f_argTypedValue ?: JsonNull
      fun hasArgTypedValue(): Boolean = f_argTypedValue != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ToolCallArg) {
        fun setArgName(value: String): Builder { m.f_argName = value; return this }
        fun setArgValue(value: String): Builder { m.f_argValue = value; return this }
        fun setArgTypedValue(value: JsonElement): Builder { m.f_argTypedValue = value; return this }
            // Returns the same instance, like every builder here.
            fun build(): ToolCallArg = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ToolCallArg())
      }
    }

    /**
     * Extra data of a tool call: an optional diff string and checksums keyed by string.
     */
    @Serializable
    class ToolCallMetadata internal constructor() {
      @SerialName("fileEditDiff") internal var f_fileEditDiff: String? = null
      /**
       * Map from string key to Long, kept in insertion order and written as a JSON object;
       * putFileChecksums replaces the value of a key already present.
       */
      @SerialName("fileChecksums") internal var f_fileChecksums: MutableMap<String, Long> = linkedMapOf()

      val fileEditDiff: String get() = f_fileEditDiff ?: ""
      fun hasFileEditDiff(): Boolean = f_fileEditDiff != null
      val fileChecksumsMap: Map<String, Long> get() = f_fileChecksums

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ToolCallMetadata) {
        fun setFileEditDiff(value: String): Builder { m.f_fileEditDiff = value; return this }
        // Assignment form under its own JVM name; assigning makes hasFileEditDiff true even for an
        // empty string.
        var fileEditDiff: String
          get() = m.fileEditDiff
          @JvmName("assignFileEditDiff") set(value) { m.f_fileEditDiff = value }
        fun putFileChecksums(key: String, value: Long): Builder { m.f_fileChecksums[key] = value; return this }
        fun putAllFileChecksums(values: Map<String, Long>): Builder { m.f_fileChecksums.putAll(values); return this }
        fun build(): ToolCallMetadata = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ToolCallMetadata())
      }
    }

    /**
     * One tool call with its id, name, arguments, response, status, optional image, MIME type,
     * metadata and signature.
     */
    @Serializable
    class ToolCallBlock internal constructor() {
      @SerialName("toolCallId") internal var f_toolCallId: String = ""
      @SerialName("toolName") internal var f_toolName: String = ""
      @SerialName("args") internal var f_args: MutableList<ToolCallArg> = mutableListOf()
      @SerialName("response") internal var f_response: String = ""
      @SerialName("executionStatus") internal var f_executionStatus: String = ""
      /**
       * The image reuses the entry's Attachment type, so it can also carry a path, an id and plan
       * comments besides the image bytes.
       */
      @SerialName("image") internal var f_image: BotHistoryEntry.Attachment? = null
      @SerialName("mimeType") internal var f_mimeType: String = ""
      @SerialName("toolCallMetadata") internal var f_toolCallMetadata: ToolCallMetadata? = null
      @SerialName("thoughtSignature") internal var f_thoughtSignature: String? = null

      val toolCallId: String get() = f_toolCallId
      val toolName: String get() = f_toolName
      val argsList: List<ToolCallArg> get() = f_args
      val response: String get() = f_response
      val executionStatus: String get() = f_executionStatus
      /**
       * An unset image reads as a fresh empty Attachment; hasImage tells it apart.
       */
      val image: BotHistoryEntry.Attachment get() = f_image ?: BotHistoryEntry.Attachment()
      fun hasImage(): Boolean = f_image != null
      val mimeType: String get() = f_mimeType
      val toolCallMetadata: ToolCallMetadata get() = f_toolCallMetadata ?: ToolCallMetadata()
      fun hasToolCallMetadata(): Boolean = f_toolCallMetadata != null
      val thoughtSignature: String get() = f_thoughtSignature ?: ""
      fun hasThoughtSignature(): Boolean = f_thoughtSignature != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: ToolCallBlock) {
        fun setToolCallId(value: String): Builder { m.f_toolCallId = value; return this }
        fun setToolName(value: String): Builder { m.f_toolName = value; return this }
        // Arguments are kept in the order added; duplicate names are not merged.
        fun addArgs(value: ToolCallArg): Builder { m.f_args.add(value); return this }
        fun addAllArgs(values: Iterable<ToolCallArg>): Builder { m.f_args.addAll(values); return this }
        fun setResponse(value: String): Builder { m.f_response = value; return this }
        fun setExecutionStatus(value: String): Builder { m.f_executionStatus = value; return this }
        fun setImage(value: BotHistoryEntry.Attachment): Builder { m.f_image = value; return this }
        fun setImage(value: BotHistoryEntry.Attachment.Builder): Builder = setImage(value.build())
        fun setMimeType(value: String): Builder { m.f_mimeType = value; return this }
        fun setToolCallMetadata(value: ToolCallMetadata): Builder { m.f_toolCallMetadata = value; return this }
        fun setToolCallMetadata(value: ToolCallMetadata.Builder): Builder = setToolCallMetadata(value.build())
        fun setThoughtSignature(value: String): Builder { m.f_thoughtSignature = value; return this }
        fun build(): ToolCallBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(ToolCallBlock())
      }
    }

    /**
     * Marker with no fields; its presence selects PLAN_APPROVED_BLOCK.
     */
    @Serializable
    class PlanApprovedBlock internal constructor() {


      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: PlanApprovedBlock) {
        fun build(): PlanApprovedBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(PlanApprovedBlock())
      }
    }

    /**
     * Comments for one file path, held as a single string.
     */
    @Serializable
    class CommentsBlock internal constructor() {
      @SerialName("filePath") internal var f_filePath: String = ""
      @SerialName("comments") internal var f_comments: String = ""

      val filePath: String get() = f_filePath
      val comments: String get() = f_comments

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: CommentsBlock) {
        fun setFilePath(value: String): Builder { m.f_filePath = value; return this }
        fun setComments(value: String): Builder { m.f_comments = value; return this }
        fun build(): CommentsBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(CommentsBlock())
      }
    }

    /**
     * Marker with no fields; its presence selects EPHEMERAL_MESSAGE_BLOCK, and it is written as an
     * empty object.
     */
    @Serializable
    class EphemeralMessageBlock internal constructor() {


      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: EphemeralMessageBlock) {
        fun build(): EphemeralMessageBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(EphemeralMessageBlock())
      }
    }

    /**
     * File paths with optional history events text and an optional change set id.
     */
    @Serializable
    class IdeHistoryBlock internal constructor() {
      @SerialName("filePaths") internal var f_filePaths: MutableList<String> = mutableListOf()
      @SerialName("historyEvents") internal var f_historyEvents: String? = null
      /**
       * Nullable Long, so a change set id of 0 that was set on purpose still makes hasChangeSetId
       * true; the getter reads unset as 0.
       */
      @SerialName("changeSetId") internal var f_changeSetId: Long? = null

      val filePathsList: List<String> get() = f_filePaths
      val historyEvents: String get() = f_historyEvents ?: ""
      fun hasHistoryEvents(): Boolean = f_historyEvents != null
      val changeSetId: Long get() = f_changeSetId ?: 0L
      fun hasChangeSetId(): Boolean = f_changeSetId != null

      fun toBuilder(): Builder = Builder(json.decodeFromString(serializer(), json.encodeToString(serializer(), this)))

      class Builder internal constructor(private val m: IdeHistoryBlock) {
        fun addFilePaths(value: String): Builder { m.f_filePaths.add(value); return this }
        fun addAllFilePaths(values: Iterable<String>): Builder { m.f_filePaths.addAll(values); return this }
        fun setHistoryEvents(value: String): Builder { m.f_historyEvents = value; return this }
        // Any Long, 0 included, counts as set.
        fun setChangeSetId(value: Long): Builder { m.f_changeSetId = value; return this }
        fun build(): IdeHistoryBlock = m
      }

      companion object {
        @JvmStatic fun newBuilder(): Builder = Builder(IdeHistoryBlock())
      }
    }

    /**
     * Starts a block with empty text and no typed field, so blockCase is BLOCK_NOT_SET until a
     * typed setter runs.
     */
    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder(Block())
    }
  }

  /**
   * Starts an entry with empty strings, an unset kind, no attachments and no metadata or block.
   */
  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder(BotHistoryEntry())
  }
}

/** One entry as a line of text, and back. */
fun BotHistoryEntry.toJsonLine(): String = json.encodeToString(BotHistoryEntry.serializer(), this)

/**
 * Decodes one line with the shared json. Unknown keys are skipped and missing keys keep their
 * initial values, so "{}" gives an entry like newBuilder().build(). Malformed JSON or an unknown
 * enum name throws.
 */
fun parseBotHistoryEntry(line: String): BotHistoryEntry = json.decodeFromString(BotHistoryEntry.serializer(), line)
