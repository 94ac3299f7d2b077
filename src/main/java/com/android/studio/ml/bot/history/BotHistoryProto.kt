/*
 * Converts chat history between the in-memory SmlConversation events and the BotHistoryEntry
 * protobuf records they are stored as, in both directions. To write, BotHistoryProto.toEntry sets
 * the conversation id and either the prompt fields or an entry kind, a Block from makeBlockProto
 * and an optional ModelId. To read, fromEntry switches on the entry kind, decodes the block by its
 * oneof case and casts the result to the class that kind expects. Enum values are mapped through
 * paired when-expressions, and error details go through a string map whose keys the writer and
 * reader must share. Some values do not come back as they went in: ToolCallChunk is never stored,
 * tool responses return as RestoredToolCallChunk, and EndOfMessage loses its metadata.
 */
package com.android.studio.ml.bot.history

import aida.com.google.protobuf.ByteString
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.text.TextRange as ComposeTextRange
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelError
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.generateConversationId
import com.android.studio.ml.bot.parse.CodeBlockAction
import com.android.studio.ml.bot.parse.CodeFragment
import com.android.studio.ml.bot.parse.CodeFragmentType
import com.android.studio.ml.bot.parse.DependencyInfo
import com.android.studio.ml.bot.parse.DependencyType
import com.android.studio.ml.bot.parse.NameSuggestions
import com.android.studio.ml.bot.parse.Topic
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.proto.BotHistoryEntry
import com.android.studio.ml.proto.BotHistoryEntry.Block
import com.android.studio.ml.proto.BotHistoryEntry.Block.ErrorBlock.ErrorType
import com.android.studio.ml.proto.BotHistoryEntry.Block.Range
import com.android.studio.ml.proto.BotHistoryEntry.EntryKind
import com.android.studio.ml.proto.BotHistoryEntry.ModelId
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.LocalFile
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.markdownLanguageName
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComment
import com.google.studiobot.ui.querybox.attachments.MarkdownArtifactComments
import com.intellij.openapi.util.TextRange
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Unspecified or unrecognized kinds give null, so a caller can skip entries it cannot read. Every
 * response kind is decoded by Block.fromProto and then cast with `as`. If the stored block case
 * does not match the entry kind, the cast throws ClassCastException instead of returning null.
 */
private fun BotHistoryEntry.fromProto(): SmlConversation? {
  // Every decoded event, including the response chunks built below, carries this id; a new one is
  // generated only when the getter yields null.
  val conversationId = conversationId ?: generateConversationId()
  return when (kind) {
    EntryKind.ENTRY_KIND_UNSPECIFIED,
    EntryKind.UNRECOGNIZED -> null
    EntryKind.PROMPT ->
      SmlConversation.Request(
        text = text,
        conversationId = conversationId,
        attachments =
          attachmentsList.mapNotNull {
            // An image is restored only if a path was stored. Images without a path, and
            // attachments that are neither images nor plan comments, are dropped by mapNotNull.
            if (it.hasImage()) {
              if (!it.hasPath()) {
                null
              } else {
                // The stored bytes are copied out of the ByteString once. The same array backs the
                // painter and the imageBytes kept in the Loaded state, so ImageAttachment.toProto
                // can write the same bytes again.
                val imageBytes = it.image.rawBytes.toByteArray()
                // The painter starts out Loaded. ImageAttachment.toProto persists only Loaded
                // images, so a restored image is kept when the history is saved again.
                Attachment.InMemoryImage(
                  id = it.id,
                  path = Paths.get(it.path),
                  mimeType = MimeType(it.image.mimeType),
                  painter =
                    MutableStateFlow(
                      LoadablePainter.Loaded(
                        painter = BitmapPainter(imageBytes.decodeToImageBitmap()),
                        imageBytes = imageBytes,
                      )
                    ),
                )
              }
            } else if (it.hasPlanComments()) {
              // As with images, plan comments without a stored path are dropped.
              if (!it.hasPath()) {
                null
              } else {
                // Each comment's range is rebuilt as the inclusive range startIndex..endIndex. The
                // writer stores markdownTextRange.first and last, so a range of 3..7 is saved as
                // start 3, end 7 and read back as 3..7.
                Attachment.PlanComments(
                  it.path,
                  MarkdownArtifactComments(
                    it.planComments.commentsList.map { comment ->
                      MarkdownArtifactComment(
                        comment.comment,
                        comment.strippedMarkdownText,
                        comment.startIndex..comment.endIndex,
                      )
                    }
                  ),
                )
              }
            } else {
              // Any other attachment kind is skipped.
              null
            }
          },
        markdown = promptMetadata.isMarkdown,
        inlineReferenceRanges =
          promptMetadata.inlineReferencesList.map { ComposeTextRange(it.startIndex, it.endIndex) },
      )
    // The cast relies on the writer pairing kind and block case the same way entryKind and
    // makeBlockProto do.
    EntryKind.CODE_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as SmlConversation.CodeChunk
    // Text responses are stored under the MARKDOWN_CHUNK kind.
    EntryKind.MARKDOWN_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as SmlConversation.TextChunk
    EntryKind.SUMMARY_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as SmlConversation.SummaryChunk
    EntryKind.THOUGHT_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as SmlConversation.ThoughtChunk
    EntryKind.CITATIONS_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.CitationsChunk
    EntryKind.FILE_USAGE_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.FileUsageChunk
    EntryKind.ERROR_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as SmlConversation.ErrorChunk
    // End-of-message entries carry an ACTIONS_BLOCK. That branch uses SmlMetadata.NONE and ignores
    // the metadata decoded here.
    EntryKind.END_OF_MESSAGE ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.EndOfMessage
    EntryKind.BLOCKED_CODE_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.BlockedCodeChunk
    // Every stored tool call is read back as RestoredToolCallChunk, whether a
    // ToolCallResponseChunk or a RestoredToolCallChunk wrote it.
    EntryKind.TOOL_CALL_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.RestoredToolCallChunk
    // A single kind covers the three planning block cases (plan approved, comments, ephemeral
    // message), so the cast is to their common parent.
    EntryKind.PLANNING_MODE_EVENT_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.PlanningModeChunk
    EntryKind.IDE_HISTORY_CHUNK ->
      block.fromProto(conversationId, responseMetadata.fromProto()) as
        SmlConversation.IdeHistoryChunk
  }
}

/**
 * Without a stored ModelId the result is SmlMetadata.NONE. Proto string fields read back as empty
 * when unset, so cleaned() turns empty strings into null. If only modelId "m" was written,
 * providerClass reads as "" and becomes null, which matches the null it had before saving.
 */
private fun BotHistoryEntry.ResponseMetadata.fromProto(): SmlMetadata {
  fun String?.cleaned() = if (this.isNullOrEmpty()) null else this
  return if (!hasModelId()) {
    SmlMetadata.NONE
  } else {
    SmlMetadata(
      modelProviderClass = modelId.providerClass.cleaned(),
      modelProviderId = modelId.providerId.cleaned(),
      modelId = modelId.modelId.cleaned(),
      modelDisplayName = modelId.modelDisplayName.cleaned(),
    )
  }
}

/**
 * Returns null when all four metadata values are null. toEntry then writes no ResponseMetadata,
 * and reading gives SmlMetadata.NONE.
 */
internal fun SmlConversation.ResponseChunk.makeModelIdProto(): ModelId? {
  val metadata = metadata
  val modelProviderClass = metadata.modelProviderClass
  val modelProviderId = metadata.modelProviderId
  val modelId = metadata.modelId
  val modelDisplayName = metadata.modelDisplayName
  if (modelId == null && modelProviderId == null && modelProviderClass == null && modelDisplayName == null) {
    return null
  }
  return ModelId.newBuilder()
    .apply {
      // Only non-null values are set, because protobuf builder setters reject null. Unset fields
      // come back as empty strings, and ResponseMetadata.fromProto turns those back into null.
      if (modelProviderClass != null) {
        providerClass = modelProviderClass
      }
      if (modelProviderId != null) {
        providerId = modelProviderId
      }
      if (modelId != null) {
        this.modelId = modelId
      }
      if (modelDisplayName != null) {
        this.modelDisplayName = modelDisplayName
      }
    }
    .build()
}

/**
 * Switches on the block's oneof case. The shared text field is used only by the branches that read
 * it; the others drop any stored text, for example the message stored for blocked code.
 */
private fun BotHistoryEntry.Block.fromProto(
  conversationId: String,
  responseMetadata: SmlMetadata,
): SmlConversation.ResponseChunk =
  when (blockCase) {
    // The writer never produces a block with no case set, so one is treated as corrupt and error()
    // throws IllegalStateException.
    Block.BlockCase.BLOCK_NOT_SET -> error("no persisted block entries")
    // The language comes from the stored mime type when one is set, otherwise from the older
    // language string. It is null when neither holds a value.
    Block.BlockCase.CODE_BLOCK ->
      SmlConversation.CodeChunk(
        text = text,
        conversationId = conversationId,
        metadata = responseMetadata,
        language =
          BotHistoryProto.mimeTypeFrom(
            codeBlock.takeIf { it.hasMimeType() }?.mimeType,
            codeBlock.language,
          ),
        fragments = codeBlock.codeFragmentsList?.map { it.fromProto() } ?: emptyList(),
        errors = codeBlock.errorsList,
        precomputedDependencies = codeBlock.precomputedDependenciesList.map { it.fromProto() },
        actions = codeBlock.actionsList.map { it.fromProto() },
        thoughtSignature = codeBlock.takeIf { it.hasThoughtSignature() }?.thoughtSignature,
      )
    // The thought signature is read only when present, so a stored empty signature stays distinct
    // from a missing one.
    Block.BlockCase.TEXT_BLOCK ->
      SmlConversation.TextChunk(
        text = text,
        conversationId = conversationId,
        metadata = responseMetadata,
        verified = textBlock.verified,
        topics = textBlock.topicsList.map { it.fromProto() },
        thoughtSignature = textBlock.takeIf { it.hasThoughtSignature() }?.thoughtSignature,
      )
    // A summary block holds no fields of its own; the summary is in the shared text.
    Block.BlockCase.SUMMARY_BLOCK ->
      SmlConversation.SummaryChunk(
        text = text,
        conversationId = conversationId,
        metadata = responseMetadata,
      )
    // Header and signature are optional and become null when absent. The extra parts are taken
    // over as a map.
    Block.BlockCase.THOUGHT_BLOCK ->
      SmlConversation.ThoughtChunk(
        text = text,
        conversationId = conversationId,
        metadata = responseMetadata,
        header = thoughtBlock.takeIf { it.hasHeader() }?.header,
        thoughtSignature = thoughtBlock.takeIf { it.hasThoughtSignature() }?.thoughtSignature,
        extraParts = thoughtBlock.extraPartsMap,
      )
    // Every restored citation gets CITE_INDIRECT, whatever action it had before saving. The result
    // is grouped by list: plain URLs first, then web, remote repository and local file citations,
    // so the original order across kinds is not kept.
    Block.BlockCase.CITATIONS_BLOCK ->
      SmlConversation.CitationsChunk(
        conversationId = conversationId,
        citations =
          buildList {
            // makeBlockProto never fills the plain URL list, so only entries written elsewhere
            // reach this branch. They have no range or license and get TextRange.EMPTY_RANGE.
            citationsBlock.urlsList.mapTo(this) {
              Citation.Web(
                action = CitationAction.CITE_INDIRECT,
                url = it,
                range = TextRange.EMPTY_RANGE,
                license = null,
              )
            }
            // The license is kept only when the stored citation has one.
            citationsBlock.webCitationsList.mapTo(this) {
              Citation.Web(
                action = CitationAction.CITE_INDIRECT,
                url = it.url,
                range = it.range.toTextRange(),
                license = it.takeIf { it.hasLicense() }?.license,
              )
            }
            citationsBlock.remoteRepositoryCitationsList.mapTo(this) {
              Citation.RemoteRepository(
                action = CitationAction.CITE_INDIRECT,
                filePath = it.filePath,
                repositoryUrl = it.repositoryUrl,
                range = it.range.toTextRange(),
              )
            }
            citationsBlock.localFileCitationsList.mapTo(this) {
              Citation.LocalFile(
                action = CitationAction.CITE_INDIRECT,
                filePath = it.filePath,
                range = it.range.toTextRange(),
              )
            }
          },
        metadata = responseMetadata,
      )
    // The paths are wrapped as LocalFile in a set, so duplicate paths in the stored list collapse
    // into one.
    Block.BlockCase.FILE_USAGE_BLOCK ->
      SmlConversation.FileUsageChunk(
        conversationId = conversationId,
        fileUsage = FileUsage(fileUsageBlock.includedFilesList.map { LocalFile(it) }.toSet()),
        metadata = responseMetadata,
      )
    // Error decoding never fails: ErrorBlock.fromProto falls back to a generic error.
    Block.BlockCase.ERROR_BLOCK ->
      SmlConversation.ErrorChunk(
        conversationId = conversationId,
        error = errorBlock.fromProto(),
        metadata = responseMetadata,
      )
    Block.BlockCase.BLOCKED_CODE_BLOCK ->
      SmlConversation.BlockedCodeChunk(conversationId = conversationId, metadata = responseMetadata)
    // The metadata is always NONE here. makeBlockProto writes no text for this block, and
    // code-block metadata without file changes is dropped through mapNotNull.
    Block.BlockCase.ACTIONS_BLOCK ->
      SmlConversation.EndOfMessage(
        conversationId = conversationId,
        metadata = SmlMetadata.NONE,
        topics = actionsBlock.topicsList.map { it.fromProto() },
        nameSuggestions =
          actionsBlock.takeIf { it.hasNameSuggestions() }?.nameSuggestions?.fromProto(),
        codeBlockMetadata =
          actionsBlock.integrateCodeBlockMetadataList.mapNotNull {
            it.fromProto(conversationId = conversationId)
          },
      )
    // A tool call's image is restored only if the block has an image attachment with a path.
    Block.BlockCase.TOOL_CALL_BLOCK -> {
      // The image bytes are used twice: as an InMemoryImage for display and as a Blob that becomes
      // part of the rebuilt Response.
      val (image, blob) =
        if (!toolCallBlock.hasImage() || !toolCallBlock.image.hasPath()) {
          null to null
        } else {
          val attachmentImage = toolCallBlock.image
          val mimeType = MimeType(attachmentImage.image.mimeType)
          val imageBytes = attachmentImage.image.rawBytes.toByteArray()
          Attachment.InMemoryImage(
            id = attachmentImage.id,
            path = Paths.get(attachmentImage.path),
            mimeType = mimeType,
            painter =
              MutableStateFlow(
                LoadablePainter.Loaded(
                  painter = BitmapPainter(imageBytes.decodeToImageBitmap()),
                  imageBytes = imageBytes,
                )
              ),
          ) to Blob(mimeType = mimeType, data = imageBytes)
        }
      // The tool is looked up by its stored name. If no tool has that name, or more than one does,
      // singleOrNull gives null and a placeholder is used instead.
      SmlConversation.RestoredToolCallChunk(
        conversationId = conversationId,
        toolCallId = toolCallBlock.toolCallId,
        tool =
          ToolsProvider.getTools(null).singleOrNull { it.name == toolCallBlock.toolName }
            // Placeholder for a persisted tool name that no registered tool matches.
            ?: object : Tool<Any> {
              // The placeholder keeps the stored name, so writing the chunk again with
              // makeBlockProto stores the same tool name.
              override val name: String = toolCallBlock.toolName
            },
        args = toolCallBlock.argsList.associate { it.argName to it.value },
        response =
          createToolCallResponse(
            responseText = toolCallBlock.response,
            statusText = toolCallBlock.executionStatus,
            blob = blob,
          ),
        responseMimeType = toolCallBlock.mimeType?.ifBlank { null }?.let { MimeType(it) },
        image = image,
        metadata = responseMetadata,
        toolCallMetadata =
          if (toolCallBlock.hasToolCallMetadata()) {
            // Without stored metadata, a default ToolCallMetadata() is used.
            toolCallBlock.toolCallMetadata.fromProto()
          } else ToolCallMetadata(),
        thoughtSignature = toolCallBlock.takeIf { it.hasThoughtSignature() }?.thoughtSignature,
      )
    }
    // Plan approval holds no data beyond the conversation id and metadata.
    Block.BlockCase.PLAN_APPROVED_BLOCK ->
      SmlConversation.PlanningModeChunk.PlanApproved(conversationId, metadata = responseMetadata)
    // The comments text is stored in the comments field and restored as promptString.
    Block.BlockCase.COMMENTS_BLOCK ->
      SmlConversation.PlanningModeChunk.Comments(
        conversationId,
        metadata = responseMetadata,
        filePath = commentsBlock.filePath,
        promptString = commentsBlock.comments,
      )
    // The message is kept in the block's shared text field.
    Block.BlockCase.EPHEMERAL_MESSAGE_BLOCK ->
      SmlConversation.PlanningModeChunk.EphemeralMessage(
        conversationId,
        metadata = responseMetadata,
        text = this.text,
      )
    // -1 marks a missing change set id. The writer leaves the field unset for -1, so the value
    // survives a save and load.
    Block.BlockCase.IDE_HISTORY_BLOCK ->
      SmlConversation.IdeHistoryChunk(
        conversationId,
        files = ideHistoryBlock.filePathsList,
        historyEvents = ideHistoryBlock.takeIf { it.hasHistoryEvents() }?.historyEvents,
        changeSetId =
          if (ideHistoryBlock.hasChangeSetId()) {
            // Read only when the field was set, because an unset int64 would read back as 0 and
            // not as -1.
            ideHistoryBlock.changeSetId
          } else -1L,
        responseMetadata,
      )
  }

/**
 * Rebuilds a tool Response from the stored text and the status name. Only a success response
 * carries the image blob.
 */
private fun createToolCallResponse(
  responseText: String,
  statusText: String,
  blob: Blob? = null,
): Response {
  // The status is matched by enum name. An empty or unknown name falls back to OK, so "" gives a
  // success response.
  val status =
    Response.ToolExecutionStatus.entries.singleOrNull { it.name == statusText }
      ?: Response.ToolExecutionStatus.OK
  // Error statuses produce Response.error, which gets no blob, so a stored image is not attached
  // to a failed response.
  return if (status.isError()) Response.error(responseText, status)
  else Response.success(responseText = responseText, image = blob, executionStatus = status)
}

/**
 * The diff is optional and becomes null when absent; checksums are taken over as a map.
 */
private fun BotHistoryEntry.Block.ToolCallMetadata.fromProto(): ToolCallMetadata =
  ToolCallMetadata(
    fileEditDiff = takeIf { it.hasFileEditDiff() }?.fileEditDiff,
    fileChecksums = fileChecksumsMap,
  )

/**
 * Inverse of the function above. Setting null on a proto builder throws, so the diff is written
 * only when present.
 */
private fun ToolCallMetadata.toProto(): BotHistoryEntry.Block.ToolCallMetadata =
  BotHistoryEntry.Block.ToolCallMetadata.newBuilder()
    .apply {
      if (this@toProto.fileEditDiff != null) {
        this.fileEditDiff = this@toProto.fileEditDiff
      }
      // Copies all checksum entries into the builder's map field.
      putAllFileChecksums(this@toProto.fileChecksums)
    }
    .build()

/** Prefers the typed value of the argument and falls back to its plain string value. */
private val Block.ToolCallArg.value: Any?
  get() = if (hasArgTypedValue()) StructProtoUtil.from(argTypedValue) else argValue

/**
 * Encodes a response chunk as a stored block. ToolCallChunk gives null and is not persisted.
 * PlanApproved, Comments, EndOfMessage and IdeHistoryChunk are built without block text.
 */
internal fun SmlConversation.ResponseChunk.makeBlockProto(): Block? =
  when (this) {
    is SmlConversation.BlockedCodeChunk ->
      Block.newBuilder()
        .setBlockedCodeBlock(Block.BlockedCodeBlock.newBuilder().build())
        .setText(SmlBundle.message("sml.studiobot.timeline.blocked.code.html"))
        .build()
    is SmlConversation.CitationsChunk ->
      Block.newBuilder()
        .setCitationsBlock(
          Block.CitationsBlock.newBuilder().apply {
            // Each citation goes into the list for its subtype. This is the inverse of the grouped
            // lists read in Block.fromProto.
            citations.forEach {
              when (it) {
                is Citation.LocalFile ->
                  addLocalFileCitations(
                    Block.LocalFileCitation.newBuilder()
                      .setFilePath(it.filePath)
                      .setRange(it.range.toRange())
                      .build()
                  )
                is Citation.RemoteRepository ->
                  addRemoteRepositoryCitations(
                    Block.RemoteRepositoryCitation.newBuilder()
                      .setRepositoryUrl(it.repositoryUrl)
                      .setFilePath(it.filePath)
                      .setRange(it.range.toRange())
                      .build()
                  )
                is Citation.Web ->
                  addWebCitations(
                    Block.WebCitation.newBuilder()
                      .setUrl(it.url)
                      .setRange(it.range.toRange())
                      .apply {
                        // The license is optional, and a null value cannot be set on a proto
                        // builder.
                        if (it.license != null) {
                          this.license = it.license
                        }
                      }
                      .build()
                  )
              }
            }
          }
        )
        .setText(text)
        .build()
    is SmlConversation.CodeChunk ->
      Block.newBuilder()
        .setCodeBlock(
          Block.CodeBlock.newBuilder()
            .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
            .addAllCodeFragments(fragments.map { it.toProto() })
            .addAllErrors(errors)
            .addAllActions(actions.map { it.toProto() })
            .addAllPrecomputedDependencies(precomputedDependencies.map { it.toProto() })
            .apply { this@makeBlockProto.thoughtSignature?.let { setThoughtSignature(it) } }
        )
        .setText(text)
        .build()
    is SmlConversation.EndOfMessage ->
      Block.newBuilder()
        .setActionsBlock(
          Block.ActionsBlock.newBuilder().apply {
            // Topics, name suggestions and code-block metadata are the only end-of-message data
            // stored. The metadata and text are not written.
            addAllTopics(this@makeBlockProto.topics.map { it.toProto() })
            // Name suggestions are optional; the reader checks hasNameSuggestions before decoding
            // them.
            this@makeBlockProto.nameSuggestions?.let { setNameSuggestions(it.toProto()) }
            // Each FileChanges entry is stored without its conversation id, which is taken from
            // the entry again when read.
            addAllIntegrateCodeBlockMetadata(
              this@makeBlockProto.codeBlockMetadata.map { it.toProto() }
            )
          }
        )
        .build()
    is SmlConversation.ErrorChunk ->
      Block.newBuilder()
        .setErrorBlock(
          Block.ErrorBlock.newBuilder()
            .setType(error.toProtoErrorType())
            .putAllExtraData(error.toProtoExtraData())
            .build()
        )
        .setText(text)
        .build()
    is SmlConversation.FileUsageChunk ->
      Block.newBuilder()
        .setFileUsageBlock(
          Block.FileUsageBlock.newBuilder()
            .addAllIncludedFiles(fileUsage.includedFiles.map { it.fullPath })
        )
        .setText(text)
        .build()
    is SmlConversation.SummaryChunk ->
      Block.newBuilder().setSummaryBlock(Block.SummaryBlock.newBuilder()).setText(text).build()
    is SmlConversation.TextChunk ->
      Block.newBuilder()
        .setTextBlock(
          Block.TextBlock.newBuilder()
            .setVerified(verified)
            .addAllTopics(topics.map { it.toProto() })
            .apply { this@makeBlockProto.thoughtSignature?.let { setThoughtSignature(it) } }
        )
        .setText(text)
        .build()
    is SmlConversation.ThoughtChunk ->
      Block.newBuilder()
        .setThoughtBlock(
          Block.ThoughtBlock.newBuilder()
            .apply {
              // The optional header and signature are set only when present, matching the
              // has-checks in the reader.
              this@makeBlockProto.header?.let { setHeader(it) }
              this@makeBlockProto.thoughtSignature?.let { setThoughtSignature(it) }
              // Copies the extra parts map into the proto map field.
              putAllExtraParts(this@makeBlockProto.extraParts)
            }
            .build()
        )
        .setText(text)
        .build()
    is SmlConversation.ToolCallChunk -> null
    is SmlConversation.ToolCallResponseChunk ->
      Block.newBuilder()
        .setToolCallBlock(
          Block.ToolCallBlock.newBuilder()
            .setToolName(tool.name)
            .addAllArgs(
              args.map { (name, value) ->
                Block.ToolCallArg.newBuilder()
                  .setArgName(name)
                  .setArgTypedValue(StructProtoUtil.toValue(value))
                  .build()
              }
            )
            .setResponse(response.text())
            .setExecutionStatus(response.executionStatus.name)
            .apply {
              // ImageAttachment.toProto returns null unless the image is Loaded, so an image that
              // has not loaded yet is not stored.
              this@makeBlockProto.image?.toProto()?.let { setImage(it) }
              // A mime type is stored only when present; the reader turns a blank one back into
              // null.
              this@makeBlockProto.responseMimeType?.let { setMimeType(it.mimeType) }
            }
            .setToolCallId(toolCallId)
            .setToolCallMetadata(toolCallMetadata.toProto())
            .apply { this@makeBlockProto.thoughtSignature?.let { setThoughtSignature(it) } }
        )
        .build()
    is SmlConversation.RestoredToolCallChunk ->
      Block.newBuilder()
        .setToolCallBlock(
          Block.ToolCallBlock.newBuilder()
            .setToolName(tool.name)
            .addAllArgs(
              args.map { (name, value) ->
                Block.ToolCallArg.newBuilder()
                  .setArgName(name)
                  .setArgTypedValue(StructProtoUtil.toValue(value))
                  .build()
              }
            )
            .setResponse(response.text())
            .setExecutionStatus(response.executionStatus.name)
            .apply {
              // Same image and mime type handling as the ToolCallResponseChunk branch above, so a
              // restored tool call is written the same way again.
              this@makeBlockProto.image?.toProto()?.let { setImage(it) }
              // Stores the mime type only when one is set.
              this@makeBlockProto.responseMimeType?.let { setMimeType(it.mimeType) }
            }
            .setToolCallId(toolCallId)
            .setToolCallMetadata(toolCallMetadata.toProto())
            .apply { this@makeBlockProto.thoughtSignature?.let { setThoughtSignature(it) } }
        )
        .build()
    is SmlConversation.PlanningModeChunk.PlanApproved ->
      Block.newBuilder().setPlanApprovedBlock(Block.PlanApprovedBlock.newBuilder()).build()
    is SmlConversation.PlanningModeChunk.Comments ->
      Block.newBuilder()
        .setCommentsBlock(
          Block.CommentsBlock.newBuilder()
            .setFilePath(filePath)
            .setComments(this@makeBlockProto.promptString)
            .build()
        )
        .build()
    is SmlConversation.PlanningModeChunk.EphemeralMessage ->
      Block.newBuilder()
        .setEphemeralMessageBlock(Block.EphemeralMessageBlock.newBuilder())
        .setText(text)
        .build()
    is SmlConversation.IdeHistoryChunk ->
      Block.newBuilder()
        .setIdeHistoryBlock(
          Block.IdeHistoryBlock.newBuilder().addAllFilePaths(files).apply {
            // History events are optional and restored only when present.
            this@makeBlockProto.historyEvents?.let { setHistoryEvents(it) }
            // -1 means there is no change set, so the field is left unset and the reader returns
            // -1.
            if (this@makeBlockProto.changeSetId != -1L) {
              setChangeSetId(this@makeBlockProto.changeSetId)
            }
          }
        )
        .build()
  }

/**
 * Stores an image attachment only when its painter state is Loaded; otherwise returns null and the
 * image is dropped. ByteString.copyFrom copies the bytes, so later changes to the array do not
 * affect the proto.
 */
private fun ImageAttachment.toProto(): BotHistoryEntry.Attachment? {
  val imageLoadingState = painter.value
  return if (imageLoadingState is LoadablePainter.Loaded)
    BotHistoryEntry.Attachment.newBuilder()
      .setImage(
        BotHistoryEntry.Attachment.Image.newBuilder()
          .setMimeType(mimeType.mimeType)
          .setRawBytes(ByteString.copyFrom(imageLoadingState.imageBytes))
          .build()
      )
      .setId(id)
      .setPath(path.toString())
      .build()
  else null
}

/**
 * Stores the current name and the proposed names in order.
 */
private fun NameSuggestions.toProto(): Block.NameSuggestions =
  Block.NameSuggestions.newBuilder()
    .setCurrentName(currentName)
    .addAllProposedNames(proposedNames)
    .build()

/**
 * Inverse of NameSuggestions.toProto.
 */
private fun Block.NameSuggestions.fromProto(): NameSuggestions =
  NameSuggestions(
    currentName = currentName,
    proposedNames = proposedNamesList,
  )

/**
 * FileChanges is the only subtype handled, so the when needs no else branch.
 */
private fun IntegrateCodeBlockMetadata.toProto(): Block.IntegrateCodeBlockMetadata =
  when (this) {
    is IntegrateCodeBlockMetadata.FileChanges ->
      Block.IntegrateCodeBlockMetadata.newBuilder()
        .setFileChanges(
          Block.FileChanges.newBuilder()
            .apply {
              // Each file change is stored with its path, new text, index and whether it is a new
              // file, in the list order.
              this@toProto.fileChanges.forEach { fc ->
                addFileChanges(
                  Block.FileChange.newBuilder()
                    .apply {
                      setFilePath(fc.filePath)
                      setNewText(fc.newText)
                      setIndex(fc.index)
                      setIsNewFile(fc.isNewFile)
                      // The original text is optional; the reader checks hasOriginalText and gives
                      // null otherwise.
                      if (fc.originalText != null) {
                        setOriginalText(fc.originalText)
                      }
                    }
                    .build()
                )
              }
            }
            .build()
        )
        .build()
  }

/**
 * Returns null when no file changes are stored, and the caller drops it through mapNotNull. Each
 * change takes conversationId from the enclosing entry.
 */
private fun Block.IntegrateCodeBlockMetadata.fromProto(
  conversationId: String
): IntegrateCodeBlockMetadata? = if (!hasFileChanges()) null
else
  IntegrateCodeBlockMetadata.FileChanges(
    fileChanges =
      fileChanges.fileChangesList.map { fc ->
        IntegrateCodeBlockMetadata.FileChange(
          conversationId = conversationId,
          filePath = fc.filePath,
          newText = fc.newText,
          index = fc.index,
          isNewFile = fc.isNewFile,
          originalText = fc.takeIf { it.hasOriginalText() }?.originalText,
        )
      }
  )

/**
 * Stores every Topic field, which Block.Topic.fromProto reads back one to one.
 */
private fun Topic.toProto(): Block.Topic =
  Block.Topic.newBuilder()
    .setTopic(topic)
    .setUrl(url)
    .addAllKeywords(keywords)
    .setCaseSensitive(caseSensitive)
    .setWholeWord(wholeWord)
    .build()

/**
 * The dependency type is stored by its gradleName and matched by that name on read.
 */
private fun DependencyInfo.toProto(): Block.Dependency =
  Block.Dependency.newBuilder().setCoordinate(coordinate).setType(type.gradleName).build()

private fun Block.Topic.fromProto(): Topic =
  Topic(
    topic = topic,
    url = url,
    keywords = keywordsList,
    caseSensitive = caseSensitive,
    wholeWord = wholeWord,
  )

/**
 * single throws unless exactly one DependencyType has the stored gradleName, so an unknown name
 * makes the whole block fail to decode.
 */
private fun Block.Dependency.fromProto(): DependencyInfo =
  DependencyInfo(
    coordinate = coordinate,
    type = DependencyType.entries.single { it.gradleName == type },
  )

/**
 * Most actions map to the proto value of the same name. The two merge-suggestion actions are
 * stored as COMMENT_CODE and DOCUMENT_CODE.
 */
private fun CodeBlockAction.toProto(): Block.CodeBlock.CodeBlockAction =
  when (this) {
    CodeBlockAction.APPLY_CHANGES -> Block.CodeBlock.CodeBlockAction.APPLY_CHANGES
    CodeBlockAction.ACCEPT_CHANGES -> Block.CodeBlock.CodeBlockAction.ACCEPT_CHANGES
    CodeBlockAction.INSERT_AT_CURSOR -> Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR
    CodeBlockAction.NEW_FILE -> Block.CodeBlock.CodeBlockAction.NEW_FILE
    CodeBlockAction.SCRATCH_FILE -> Block.CodeBlock.CodeBlockAction.SCRATCH_FILE
    CodeBlockAction.ADD_DEPENDENCIES -> Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES
    CodeBlockAction.INSERT_MANIFEST -> Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST
    CodeBlockAction.INSERT_RESOURCES -> Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES
    // MERGE_SUGGESTION is stored as COMMENT_CODE and comes back as MERGE_SUGGESTION.
    CodeBlockAction.MERGE_SUGGESTION -> Block.CodeBlock.CodeBlockAction.COMMENT_CODE
    // MERGE_SUGGESTION_DOCS_ONLY is stored as DOCUMENT_CODE.
    CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY -> Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE
  }

/**
 * Inverse of the mapping above. Two proto values map to one action, so the mapping does not run
 * back the same way for every value.
 */
private fun Block.CodeBlock.CodeBlockAction.fromProto(): CodeBlockAction =
  when (this) {
    Block.CodeBlock.CodeBlockAction.ACCEPT_CHANGES -> CodeBlockAction.ACCEPT_CHANGES
    Block.CodeBlock.CodeBlockAction.APPLY_CHANGES -> CodeBlockAction.APPLY_CHANGES
    Block.CodeBlock.CodeBlockAction.INSERT_AT_CURSOR -> CodeBlockAction.INSERT_AT_CURSOR
    Block.CodeBlock.CodeBlockAction.NEW_FILE -> CodeBlockAction.NEW_FILE
    Block.CodeBlock.CodeBlockAction.SCRATCH_FILE -> CodeBlockAction.SCRATCH_FILE
    Block.CodeBlock.CodeBlockAction.INSERT_MANIFEST -> CodeBlockAction.INSERT_MANIFEST
    Block.CodeBlock.CodeBlockAction.INSERT_RESOURCES -> CodeBlockAction.INSERT_RESOURCES
    Block.CodeBlock.CodeBlockAction.ADD_DEPENDENCIES -> CodeBlockAction.ADD_DEPENDENCIES
    // SIMPLIFY_CODE is also read as MERGE_SUGGESTION, so saving it again stores COMMENT_CODE.
    Block.CodeBlock.CodeBlockAction.COMMENT_CODE,
    Block.CodeBlock.CodeBlockAction.SIMPLIFY_CODE -> CodeBlockAction.MERGE_SUGGESTION
    Block.CodeBlock.CodeBlockAction.DOCUMENT_CODE -> CodeBlockAction.MERGE_SUGGESTION_DOCS_ONLY
    // Unspecified or unrecognized actions throw, and that makes decoding the code block fail.
    Block.CodeBlock.CodeBlockAction.CODE_BLOCK_ACTION_UNSPECIFIED,
    Block.CodeBlock.CodeBlockAction.UNRECOGNIZED -> {
      // error() throws IllegalStateException.
      error("Unrecognized code block action")
    }
  }

/**
 * The fragment's language is stored as a mime type string, and as "" when it has none.
 */
private fun CodeFragment.toProto(): Block.CodeBlock.CodeFragment =
  Block.CodeBlock.CodeFragment.newBuilder()
    .setMimeType(BotHistoryProto.historyEntryLanguageFrom(language).toString())
    .setType(type.toProto())
    .setText(text)
    .build()

/**
 * The language falls back to the older language field. If neither holds a value, it becomes
 * MimeType.TEXT so a fragment always has a language.
 */
private fun Block.CodeBlock.CodeFragment.fromProto(): CodeFragment =
  CodeFragment(
    language =
      BotHistoryProto.mimeTypeFrom(takeIf { it.hasMimeType() }?.mimeType, language)
        ?: MimeType.TEXT,
    type = type.fromProto(),
    text = text,
  )

/* The set of corresponding enum values must be consistent to allow exact round-tripping. */
fun CodeFragmentType.toProto(): Block.CodeBlock.CodeFragmentType =
  when (this) {
    // Each Kotlin fragment type maps to the proto constant of the same name.
    CodeFragmentType.IMPORTS -> Block.CodeBlock.CodeFragmentType.IMPORTS
    CodeFragmentType.CLASS -> Block.CodeBlock.CodeFragmentType.CLASS
    CodeFragmentType.DECLARATION -> Block.CodeBlock.CodeFragmentType.DECLARATION
    CodeFragmentType.BLOCK -> Block.CodeBlock.CodeFragmentType.BLOCK
    CodeFragmentType.COMMENT -> Block.CodeBlock.CodeFragmentType.COMMENT
  }

/**
 * Inverse of CodeFragmentType.toProto for the five named types.
 */
private fun Block.CodeBlock.CodeFragmentType.fromProto(): CodeFragmentType =
  when (this) {
    Block.CodeBlock.CodeFragmentType.IMPORTS -> CodeFragmentType.IMPORTS
    Block.CodeBlock.CodeFragmentType.CLASS -> CodeFragmentType.CLASS
    Block.CodeBlock.CodeFragmentType.DECLARATION -> CodeFragmentType.DECLARATION
    Block.CodeBlock.CodeFragmentType.BLOCK -> CodeFragmentType.BLOCK
    Block.CodeBlock.CodeFragmentType.COMMENT -> CodeFragmentType.COMMENT
    // Unspecified or unrecognized types throw and make the whole code block fail to decode.
    Block.CodeBlock.CodeFragmentType.CODE_FRAGMENT_TYPE_UNSPECIFIED,
    Block.CodeBlock.CodeFragmentType.UNRECOGNIZED -> error("Unknown code fragment type encountered")
  }

/**
 * Rebuilds a ModelError from its type and the string map written by toProtoExtraData. Each branch
 * that reads keys runs inside runCatching, so a missing key (through !!) or a number that does not
 * parse gives null. The elvis at the end then turns that null into Generic("Unknown error").
 */
@Suppress("DEPRECATION")
fun Block.ErrorBlock.fromProto(): ModelError =
  when (type) {
    // An empty CauseMessage becomes null, the inverse of the writer storing "" for a null cause.
    // If the key is missing, the !! throws and the result is Generic("Unknown error").
    ErrorType.GENERIC -> {
      runCatching {
          ModelError.Generic(
            causeMessage = this.extraDataMap["CauseMessage"]!!.takeIf { it.isNotEmpty() }
          )
        }
        .getOrNull()
    }
    // Title and CauseMessage are both required.
    ErrorType.NETWORK -> {
      runCatching {
          ModelError.Network(
            extraDataMap["Title"]!!,
            extraDataMap["CauseMessage"]!!,
          )
        }
        .getOrNull()
    }
    // Stored without extra data that is ever read.
    ErrorType.UNAUTHENTICATED -> ModelError.Unauthenticated
    // A missing CauseMessage becomes "" and does not fail.
    ErrorType.SERVER_SIDE_RATE_LIMIT -> {
      runCatching {
          ModelError.ServerSideRateLimit(causeMessage = extraDataMap["CauseMessage"] ?: "")
        }
        .getOrNull()
    }
    // A missing cap gives null. A value that is not a number, such as "abc", makes toInt throw,
    // and the result is Generic("Unknown error").
    ErrorType.CLIENT_SIDE_RATE_LIMIT -> {
      runCatching {
          ModelError.ClientSideRateLimit(cap = extraDataMap["ClientSideRateLimitCap"]?.toInt())
        }
        .getOrNull()
    }
    // Severity is stored by enum name. valueOf throws on a name it does not know, and that leads
    // to the generic fallback.
    ErrorType.SLASH_COMMAND -> {
      runCatching {
          ModelError.SlashCommandError(
            message = extraDataMap["CauseMessage"]!!,
            severity = ModelError.Severity.valueOf(extraDataMap["Severity"]!!),
          )
        }
        .getOrNull()
    }
    // GEO_BLOCK and PermissionDenied map to each other.
    ErrorType.GEO_BLOCK -> ModelError.PermissionDenied
    // Needs both Title and CauseMessage.
    ErrorType.WARNING -> {
      runCatching {
          ModelError.Warning(
            extraDataMap["Title"]!!,
            extraDataMap["CauseMessage"]!!,
          )
        }
        .getOrNull()
    }
    // Actions are stored comma-joined. An empty string becomes an empty list, because
    // "".split(",") gives [""] and not []. "a,b" gives ["a", "b"], and an action with a comma in
    // it would come back as two.
    ErrorType.ERROR -> {
      runCatching {
          ModelError.Error(
            extraDataMap["Title"]!!,
            extraDataMap["CauseMessage"]!!,
            extraDataMap["Actions"]!!.takeIf { it.isNotEmpty() }?.split(",") ?: emptyList(),
          )
        }
        .getOrNull()
    }
    // Same as ERROR plus the delay in minutes. A missing or non-numeric delay leads to the generic
    // fallback.
    ErrorType.REAPPEARING_ERROR -> {
      runCatching {
          ModelError.ReappearingError(
            extraDataMap["Title"]!!,
            extraDataMap["CauseMessage"]!!,
            extraDataMap["Actions"]!!.takeIf { it.isNotEmpty() }?.split(",") ?: emptyList(),
            extraDataMap["ReappearDelayMinutes"]!!.toLong(),
          )
        }
        .getOrNull()
    }
    // Needs Title and CauseMessage.
    ErrorType.CITATION_BLOCKING_ERROR -> {
      runCatching {
          ModelError.CitationBlockingError(
            extraDataMap["Title"]!!,
            extraDataMap["CauseMessage"]!!,
          )
        }
        .getOrNull()
    }
    // An unrecognized or null type also ends up as Generic("Unknown error").
    ErrorType.UNRECOGNIZED,
    null -> null
  } ?: ModelError.Generic("Unknown error")

/**
 * Chooses the stored type for each ModelError subtype; the reader maps each type back.
 */
private fun ModelError.toProtoErrorType(): ErrorType =
  when (this) {
    is ModelError.ClientSideRateLimit -> ErrorType.CLIENT_SIDE_RATE_LIMIT
    is ModelError.Generic -> ErrorType.GENERIC
    // PermissionDenied and Unauthenticated are matched as objects, not with is.
    ModelError.PermissionDenied -> ErrorType.GEO_BLOCK
    is ModelError.Network -> ErrorType.NETWORK
    is ModelError.ServerSideRateLimit -> ErrorType.SERVER_SIDE_RATE_LIMIT
    // Stores only the type; the reader rebuilds the object without reading the map.
    ModelError.Unauthenticated -> ErrorType.UNAUTHENTICATED
    is ModelError.SlashCommandError -> ErrorType.SLASH_COMMAND
    is ModelError.Warning -> ErrorType.WARNING
    is ModelError.Error -> ErrorType.ERROR
    is ModelError.ReappearingError -> ErrorType.REAPPEARING_ERROR
    is ModelError.CitationBlockingError -> ErrorType.CITATION_BLOCKING_ERROR
  }

/**
 * Builds the string map that ErrorBlock.fromProto reads. The keys here must match the ones read
 * there exactly, or the error decodes as Generic("Unknown error").
 */
private fun ModelError.toProtoExtraData(): Map<String, String> =
  when (this) {
    is ModelError.ClientSideRateLimit -> {
      // The cap key is left out when the cap is null, and the reader then gives null.
      if (cap != null) {
        mapOf("ClientSideRateLimitCap" to cap.toString())
      } else emptyMap()
    }
    is ModelError.Generic -> {
      // A null cause is stored as "" and read back as null.
      mapOf("CauseMessage" to (causeMessage ?: ""))
    }
    is ModelError.Network -> {
      // Both keys are required by the Network branch of the reader.
      mapOf(
        "Title" to title,
        "CauseMessage" to message,
      )
    }
    is ModelError.SlashCommandError -> {
      // Severity is stored by name and read back with valueOf.
      mapOf(
        "CauseMessage" to message,
        "Severity" to severity.name,
      )
    }
    is ModelError.Warning -> {
      // Both keys are required by the Warning branch of the reader.
      mapOf(
        "Title" to title,
        "CauseMessage" to message,
      )
    }
    is ModelError.Error -> {
      // Joined with commas, so an empty list is stored as "" and read back as an empty list.
      mapOf(
        "Title" to title,
        "CauseMessage" to message,
        "Actions" to actions.joinToString(","),
      )
    }
    is ModelError.ReappearingError -> {
      // The delay is stored as a decimal string and parsed back with toLong.
      mapOf(
        "Title" to title,
        "CauseMessage" to message,
        "Actions" to actions.joinToString(","),
        "ReappearDelayMinutes" to reappearDelayMinutes.toString(),
      )
    }
    // These types store Title and CauseMessage. On read, the two objects ignore the map,
    // ServerSideRateLimit uses only CauseMessage, and CitationBlockingError uses both.
    ModelError.Unauthenticated,
    ModelError.PermissionDenied,
    is ModelError.ServerSideRateLimit,
    is ModelError.CitationBlockingError -> {
      // No extra data just title and message
      mapOf(
        "Title" to title,
        "CauseMessage" to message,
      )
    }
  }

/**
 * Converts a stored start and end index into an IntelliJ TextRange.
 */
private fun Range.toTextRange(): TextRange = TextRange(startIndex, endIndex)

/**
 * Inverse of toTextRange.
 */
private fun TextRange.toRange(): Range =
  Range.newBuilder().setStartIndex(startOffset).setEndIndex(endOffset).build()

/** Reads and writes whole history entries; the block and metadata parts are the functions above. */
object BotHistoryProto {
  /** The stored mime type, or for older entries the stored language; null when neither is stored. */
  fun mimeTypeFrom(mimeType: String?, language: String?): MimeType? =
    mimeType?.takeIf { it.isNotBlank() }?.let { MimeType(it) }
      ?: language?.takeIf { it.isNotBlank() }?.let { lang ->
        KNOWN_LANGUAGES.firstOrNull { markdownLanguageName(it).equals(lang, ignoreCase = true) } ?: MimeType(lang)
      }

  /** The stored form of a code language: its mime type, or empty for none. */
  fun historyEntryLanguageFrom(language: MimeType?): String = language?.mimeType ?: ""

  // Returns null for kinds that cannot be read. It throws for a block with no case set, for a cast
  // that fails, and for some enum values that cannot be decoded.
  fun fromEntry(entry: BotHistoryEntry): SmlConversation? = entry.fromProto()

  /** The stored form of [event], or null for events that are not stored (running tool calls). */
  fun toEntry(event: SmlConversation): BotHistoryEntry? {
    // Every entry carries the event's conversation id, whatever kind it is.
    val builder = BotHistoryEntry.newBuilder().setConversationId(event.conversationId)
    // Requests store their text, attachments and prompt metadata. Response chunks store a kind, a
    // block and an optional model id.
    return when (event) {
      is SmlConversation.Request ->
        builder
          .setKind(EntryKind.PROMPT)
          .setText(event.text)
          .addAllAttachments(event.attachments.mapNotNull { it.toAttachmentProto() })
          .setPromptMetadata(
            BotHistoryEntry.PromptMetadata.newBuilder()
              .setIsMarkdown(event.markdown)
              .addAllInlineReferences(
                event.inlineReferenceRanges.map {
                  // Stores each inline reference's start and end, which the reader turns back into
                  // a ComposeTextRange.
                  Range.newBuilder().setStartIndex(it.start).setEndIndex(it.end).build()
                }
              )
          )
          .build()
      is SmlConversation.ResponseChunk -> {
        // If the chunk has no stored form (ToolCallChunk), no entry is written.
        val block = event.makeBlockProto() ?: return null
        builder
          .setKind(event.entryKind())
          .setBlock(block)
          .apply {
            // ResponseMetadata is written only when at least one model value is set.
            event.makeModelIdProto()?.let {
              setResponseMetadata(BotHistoryEntry.ResponseMetadata.newBuilder().setModelId(it))
            }
          }
          .build()
      }
    }
  }

  // The entry kind that the reader uses to choose the cast for the decoded block. All three tool
  // call classes share TOOL_CALL_CHUNK.
  private fun SmlConversation.ResponseChunk.entryKind(): EntryKind =
    when (this) {
      is SmlConversation.CodeChunk -> EntryKind.CODE_CHUNK
      is SmlConversation.TextChunk -> EntryKind.MARKDOWN_CHUNK
      is SmlConversation.SummaryChunk -> EntryKind.SUMMARY_CHUNK
      is SmlConversation.ThoughtChunk -> EntryKind.THOUGHT_CHUNK
      is SmlConversation.CitationsChunk -> EntryKind.CITATIONS_CHUNK
      is SmlConversation.FileUsageChunk -> EntryKind.FILE_USAGE_CHUNK
      is SmlConversation.ErrorChunk -> EntryKind.ERROR_CHUNK
      is SmlConversation.EndOfMessage -> EntryKind.END_OF_MESSAGE
      is SmlConversation.BlockedCodeChunk -> EntryKind.BLOCKED_CODE_CHUNK
      is SmlConversation.ToolCallChunk,
      is SmlConversation.ToolCallResponseChunk,
      is SmlConversation.RestoredToolCallChunk -> EntryKind.TOOL_CALL_CHUNK
      is SmlConversation.PlanningModeChunk -> EntryKind.PLANNING_MODE_EVENT_CHUNK
      is SmlConversation.IdeHistoryChunk -> EntryKind.IDE_HISTORY_CHUNK
    }

  // Image attachments are stored only when loaded, and plan comments with their comment ranges.
  // Other attachment types give null and are left out.
  private fun Attachment.toAttachmentProto(): BotHistoryEntry.Attachment? =
    when (this) {
      is ImageAttachment -> toProto()
      is Attachment.PlanComments ->
        BotHistoryEntry.Attachment.newBuilder()
          .setId(id)
          .setPath(path)
          .setPlanComments(
            BotHistoryEntry.Attachment.PlanComments.newBuilder().addAllComments(
              comments.comments.map {
                // Stores the inclusive range as first and last, which the reader turns back into
                // startIndex..endIndex.
                BotHistoryEntry.Attachment.PlanComment.newBuilder()
                  .setComment(it.comment)
                  .setStrippedMarkdownText(it.markdownText)
                  .setStartIndex(it.markdownTextRange.first)
                  .setEndIndex(it.markdownTextRange.last)
                  .build()
              }
            )
          )
          .build()
      else -> null
    }

  // Used by mimeTypeFrom to turn an older language name into a MimeType by comparing its
  // markdownLanguageName case-insensitively. The first match in this order wins. A name that
  // matches none is wrapped as MimeType(name).
  private val KNOWN_LANGUAGES =
    listOf(
      MimeType.KOTLIN, MimeType.JAVA, MimeType.XML, MimeType.JSON, MimeType.GRADLE, MimeType.GRADLE_KTS,
      MimeType.TOML, MimeType.PROPERTIES, MimeType.PROTO, MimeType.C, MimeType.CPP, MimeType.PYTHON,
      MimeType.SHELL, MimeType.SQL, MimeType.JAVASCRIPT, MimeType.TYPESCRIPT, MimeType.TEXT,
    )
}
