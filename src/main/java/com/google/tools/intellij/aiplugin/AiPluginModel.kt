package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.IntegrateCodeBlockMetadata.FileChange
import com.android.studio.ml.IntegrateCodeBlockMetadata.FileChanges
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FileUsage
import com.android.tools.idea.studiobot.LocalFile
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.util.DiffUtils
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Converts chat responses to [Content], collecting their file changes into [workspaceChanges]. */
internal fun Flow<GenerateChatResponse>.toContent(
  workspaceChanges: MutableList<FileChange>
): Flow<Content> {
  return flow {
    collect { response ->
      val markdown = response.markdown ?: ""

      // Summary responses become thoughts only, with no citations, file usage or changes.
      if (response.textType == "SUMMARY") {
        emit(Content.Thought(markdown))
        return@collect
      }

      val fileUsage = getFileUsage(response)
      val citations =
        service<RecitationUtils>().buildCitationsList(response.citations) +
          service<RecitationUtils>().buildPromptCitationsList(response.promptCitations)
      val changes: List<FileChange> =
        response.workspaceChange?.files?.map { fileChange ->
          val originalContent = DiffUtils.getFileContent(fileChange.filePath)
          // A file with no current content is flagged as new, and its original content is null; a
          // missing newText becomes empty, and a missing block index becomes 0.
          FileChange(
            "trajectoryId",
            fileChange.filePath,
            fileChange.newText ?: "",
            fileChange.codeBlockIndex ?: 0L,
            originalContent == null,
            originalContent,
          )
        } ?: emptyList()
      // Changes from every non-summary response are appended here as a side effect, so each
      // collection of the returned flow adds them again.
      workspaceChanges.addAll(changes)
      val codeBlockMetadata = createCodeBlockMetadataMap(changes)

      emit(
        Content.TextContent(
          markdown = markdown,
          references = citations.toList(),
          userMetadata = codeBlockMetadata,
          fileUsage = fileUsage,
        )
      )
    }
  }
}

fun createCodeBlockMetadataMap(
  codeBlockMetadata: List<FileChange>
): Map<String, Any> =
  codeBlockMetadata.takeIf { it.isNotEmpty() }?.let {
    // The key is present only when there are changes.
    mapOf("INTEGRATE_CHAT_CODE_BLOCK" to FileChanges(it.toList()))
  } ?: emptyMap()

/** Returns the [FileUsage] referenced in [response]. */
private fun getFileUsage(response: GenerateChatResponse): FileUsage {
  // Linked set keeps first-seen order and drops paths listed as both included and partially
  // included.
  val referencedFiles = linkedSetOf<String>()

  response.fileUsage?.let { usage ->
    usage.includedFiles?.let { referencedFiles.addAll(it) }
    usage.partiallyIncludedFiles?.let { referencedFiles.addAll(it) }
  }

  return FileUsage(referencedFiles.map { LocalFile(it) }.toSet())
}

/**
 * The code-assist chat model's side of a streamed chat answer: the backend data kept with each piece of the answer
 * (for its usage events) and the log of the backend's responses.
 */
class AiPluginModel {
  val backendLogger = GeminiBackendLogger.INSTANCE

  /** The data of one answer that its usage events report; the counts of the request's context go with the trace. */
  @Suppress("UNUSED_PARAMETER")
  fun createBackendSpecificData(
    project: String?,
    traceId: String?,
    detectedIntent: String?,
    hasCodeBlock: Boolean,
    citationCount: Int,
    isStreamingChat: Boolean,
    diffBlocksCount: Int,
    workspaceChangesCount: Int,
    remoteRepositoriesCount: Int,
    language: String?,
    addedLinesCount: Int,
    responseMode: ChatBotEvent.BotResponse.ChatMode,
  ): ChatMetadata = ChatMetadata(traceId, isStreamingChat, language, addedLinesCount, responseMode)

  /** The metadata of a piece of the answer, under the key the chat reads it by. */
  fun toSmlMetadataMap(data: ChatMetadata, modelId: String?, modelDisplayName: String?): Map<String, SmlMetadata> =
    mapOf(
      "SML_METADATA" to
        SmlMetadata(
          modelProviderClass = AiPluginModel::class.java.name,
          modelId = modelId,
          modelDisplayName = modelDisplayName,
          traceId = data.traceId,
          isFeedbackSupported = true,
          backendSpecificData = data,
        )
    )
}
