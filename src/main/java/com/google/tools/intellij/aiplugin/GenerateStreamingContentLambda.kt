/*
 * Folds one streamed chat response chunk and its HTTP headers into state that lives across chunks
 * and is held in Ref holders the caller owns. Values seen first (RAG status, intent, trace ID,
 * model id and display name) are captured once and then kept. A citation check can abort the
 * stream by throwing. When function calls are present, they are forwarded to the channel with
 * metadata built from the accumulated state, and the chunk's markdown is appended to the running
 * text. The caller must give detectIntent and traceId non-null starting values, because both are
 * dereferenced with !!.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.bot.commands.BotCommands
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.UseCase
import com.android.tools.idea.studiobot.getDiffInfo
import com.android.tools.idea.studiobot.util.Diffs
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatRequest
import com.google.api.services.cloudcode_pa.v1internal.model.GenerateChatResponse
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.function.FunctionCallingCcpaAdapter
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.util.DiffUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.SendChannel

/**
 * Every field is a shared holder or request context, so repeated invocations update one common set
 * of values rather than copies.
 */
private class GenerateStreamingContentLambda(
  private val ragStatus: Ref.ObjectRef<String?>,
  private val detectIntent: Ref.ObjectRef<String?>,
  private val traceId: Ref.ObjectRef<String?>,
  private val modelId: Ref.ObjectRef<String?>,
  private val modelDisplayName: Ref.ObjectRef<String?>,
  private val diffBlocksCount: Ref.IntRef,
  private val addedLinesCount: Ref.IntRef,
  private val language: Ref.ObjectRef<String?>,
  private val config: GenerationConfig,
  private val req: GenerateChatRequest,
  private val model: AiPluginModel,
  private val hasCodeBlock: Ref.BooleanRef,
  private val citationCount: Ref.IntRef,
  private val allWorkspaceChanges: List<IntegrateCodeBlockMetadata.FileChange>,
  private val channel: SendChannel<Content>,
  private val completeRawMarkdown: Ref.ObjectRef<String?>,
) {
  /**
   * Runs once per streamed chunk, in arrival order, which the first-value captures and the
   * markdown accumulation depend on.
   */
  suspend operator fun invoke(pair: Pair<GenerateChatResponse, HttpHeaders>): Unit {
    val response = pair.first
    val headers = pair.second
    BotCommands.lastResponse += response
    // Null means not captured yet, so a chunk lacking the value leaves the next chunk free to
    // supply it.
    if (ragStatus.element == null) {
      ragStatus.element = response.processingDetails?.r
    }

    // An empty string marks the intent as unset; storing "" when the chunk has no intent keeps it
    // retryable on the next chunk.
    if (detectIntent.element!!.isEmpty()) {
      val intent = response.detectedIntent
      detectIntent.element = intent?.label ?: ""
    }
    // The trace ID from the headers wins over processingDetails.tid, and "" is stored if neither
    // has one.
    if (traceId.element!!.isEmpty()) {
      traceId.element = (TrackingEvent.getTraceId(headers)
                         ?: (if (response.processingDetails != null) response.processingDetails!!.tid else null) ?: "")
    }

    if (modelId.element == null) {
      modelId.element = response.processingDetails?.modelConfig?.id
    }

    if (modelDisplayName.element == null) {
      modelDisplayName.element = response.processingDetails?.modelConfig?.displayName
    }

    val recitationUtils = service<RecitationUtils>()
    // Throwing here skips the rest of the chunk, so its markdown is not appended and its function
    // calls are not forwarded.
    if (recitationUtils.shouldBlockCitedResponse(response.citations)) {
      throw CitationBlockingException()
    }



    val calls = response.functionCalls
    if (!calls.isNullOrEmpty()) {


      // Only the first call is inspected; for write_file it records diff block count, added lines
      // and language for the metadata below.
      if (calls[0].name == "write_file") {
        // The args values are cast to String, so a non-string argument throws ClassCastException.
        val path = calls[0].args.getOrDefault("absolutePath", "") as String
        val newContents = calls[0].args.getOrDefault("text", "") as String
        val oldContents = DiffUtils.getFileContent(path)
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(path)
        val diffInfo = getDiffInfo(oldContents ?: "", newContents)
        val diff = diffInfo.diffString
        // Counts are overwritten only when present; otherwise the values from earlier chunks
        // remain.
        diff?.let{ diffBlocksCount.element = Diffs.parseDiff(it).size }
        diffInfo.plus?.let { addedLinesCount.element = it }
        // Types that are not language file types fall back to the file type name.
        language.element = if (fileType !is LanguageFileType) fileType.name else fileType.language.id
      }

      val chatMode = if (config.useCase == UseCase.AGENT_MODE) ChatBotEvent.BotResponse.ChatMode.AGENT_MODE
                     else ChatBotEvent.BotResponse.ChatMode.CHAT
      val functionNames = req.functionDeclarations.map { it.name }.toSet()
      FunctionCallingCcpaAdapter.extractFunctionContentFromResponse(
        response,
        channel,
        model.toSmlMetadataMap(model.createBackendSpecificData(req.project, traceId.element, detectIntent.element, hasCodeBlock.element, citationCount.element,
                                                               true, diffBlocksCount.element, allWorkspaceChanges.size, req.ideContext?.remoteRepositories?.size ?: 0,
                                                               language.element, addedLinesCount.element, chatMode), modelId.element, modelDisplayName.element),
        functionNames)
    }


    // A chunk without markdown appends an empty string and leaves the text unchanged.
    completeRawMarkdown.element += response.markdown ?: ""
    model.backendLogger.info("Generate stream chat response: $response, trace ID: ${traceId.element}")
  }
}
