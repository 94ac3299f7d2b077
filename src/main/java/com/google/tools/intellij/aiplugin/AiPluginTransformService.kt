/*
 * Turns an in-editor prompt into an edited copy of the current file, and reports what the user
 * does with the result. transform, refine and regenerate all call doTransform. doTransform builds
 * a TransformCodeRequest from the first file context and sends it through AiPluginApi. It drops
 * workspace changes that the citation settings block or cannot highlight, and returns at most one
 * edited file plus a TransformMetadata snapshot. That snapshot is stored on each TransformResult
 * under AIPLUGIN_TRANSFORM_METADATA, so reportSession can later read it to send display and accept
 * analytics and record accepted code for recitation tracking. Chat code-block integration is
 * separate: the chunk is matched to its FileChange by index, then handed to
 * AiPluginCodeIntegrationService on the EDT.
 */
package com.google.tools.intellij.aiplugin

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.FileContext
import com.android.studio.ml.IntegrateCodeBlockMetadata
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.Status
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.templates.PromptTemplateMacros
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.studio.ml.templates.RulesPromptsProvider
import com.android.studio.ml.transform.TransformSlashCommand
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.displayName
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.HttpHeaders
import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.File
import com.google.api.services.cloudcode_pa.v1internal.model.FileSegment
import com.google.api.services.cloudcode_pa.v1internal.model.IDEContext
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation
import com.google.api.services.cloudcode_pa.v1internal.model.RecentUserAction
import com.google.api.services.cloudcode_pa.v1internal.model.Rule
import com.google.api.services.cloudcode_pa.v1internal.model.ServerProcessingDetails
import com.google.api.services.cloudcode_pa.v1internal.model.Suggestion
import com.google.api.services.cloudcode_pa.v1internal.model.SuggestionTelemetry
import com.google.api.services.cloudcode_pa.v1internal.model.TransformCodeRequest
import com.google.api.services.cloudcode_pa.v1internal.model.WorkspaceChange
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Stopwatch
import com.google.gson.GsonBuilder
import com.google.tools.intellij.aiplugin.analytics.AiPluginIdeSessionTracking
import com.google.tools.intellij.aiplugin.analytics.ChatMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionCitationMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.CompletionCommonMetricsMetadata
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.logs.GeminiBackendLogger
import com.google.tools.intellij.aiplugin.network.NetworkStatusService
import com.google.tools.intellij.aiplugin.notification.AiPluginNotificationService
import com.google.tools.intellij.aiplugin.quota.QuotaService
import com.google.tools.intellij.aiplugin.recitation.AcceptedSuggestion
import com.google.tools.intellij.aiplugin.recitation.RecitationTrackingService
import com.google.tools.intellij.aiplugin.recitation.RecitationUtils
import com.google.tools.intellij.aiplugin.transform.AiPluginTransformSlashCommand
import com.google.tools.intellij.aiplugin.transform.FinishChangesRecentUserActionsCollector
import com.google.tools.intellij.aiplugin.transform.PromptTemplateTransformSlashCommand
import com.google.tools.intellij.aiplugin.transform.convertToCcpaTransformApiCommand
import com.google.tools.intellij.aiplugin.util.AiPluginCodeIntegrationService
import com.google.tools.intellij.aiplugin.util.detectedIntent
import com.google.tools.intellij.aiplugin.util.getCurrentProject
import com.google.tools.intellij.aiplugin.util.rag.RagStatusState
import com.google.tools.intellij.aiplugin.util.reason
import com.google.tools.intellij.aiplugin.util.status
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorHistoryManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import java.util.EnumMap
import java.util.EnumSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** [TransformService] for base AI plugin implementation. */
@StabilityInferred(parameters = 0)
class AiPluginTransformService : TransformService {

  private val logger = Logger.getInstance(AiPluginTransformService::class.java)
  /**
   * Backend logger that receives response bodies, trace IDs and failure warnings; the IDE logger
   * below only gets short info messages.
   */
  private val backendLogger = GeminiBackendLogger.INSTANCE

  /**
   * Per-call snapshot built in doTransform before the request is sent. On success it is copied
   * with the response headers, processing details and the Suggestion of the edited file.
   * reportSession depends on originalContent and suggestion to compute added characters and to
   * feed recitation tracking.
   */
  data class TransformMetadata(
    val projectId: String?,
    val language: String,
    val sessionIndex: String,
    val completionIndex: String,
    val originalContent: String,
    val completionMethod: String,
    val metricsMetadata: CompletionCommonMetricsMetadata,
    val headers: HttpHeaders? = null,
    val processingDetails: ServerProcessingDetails? = null,
    val suggestion: Suggestion? = null,
    val responseReceivedIndex: Int? = null,
    val slashCommand: String,
    val file: VirtualFile? = null,
  )

  /**
   * A feature is supported if any of three checks passes, in order: it is in the fixed set, its
   * flag lambda returns true, or it is CUSTOM_SLASH_COMMAND and the custom-slash-command flag is
   * on. For example, SLASH_COMMAND is supported only while StudioBotFlags reports slash commands
   * enabled. The feature-flag service is read on every call, even when the first check already
   * succeeds.
   */
  override fun supportsFeature(feature: TransformService.Feature): Boolean {
    val isCustomSlashCommandEnabled = service<FeatureFlagsService>().customSlashCommandsEnabled()

    if (SUPPORTED_FEATURES.contains(feature)) return true
    if (SUPPORTED_FEATURES_BEHIND_FLAGS[feature]?.invoke() == true) return true
    if (
      isCustomSlashCommandEnabled &&
        feature == TransformService.Feature.CUSTOM_SLASH_COMMAND
    )
      return true
    return false
  }

  /**
   * The require checks sit inside runCatching, so a wrong request type or an empty context list
   * becomes Result.failure rather than a thrown exception. Only the first file context is sent to
   * the backend.
   */
  override suspend fun transform(request: TransformRequest, project: Project): Result<TransformResult> = runCatching {
    require(request is TransformRequest.CustomTransform) {
      "Transform backend currently only supports custom transforms"
    }

    require(request.fileContexts.isNotEmpty()) {
      "Transform requires at least 1 file context."
    }

    val phase = TransformEvent.Phase.INITIAL_TRANSFORM
    val fileContext = request.fileContexts.first()
    // single() throws unless there is exactly one caret. Both zero and several carets end up as a
    // failed Result through the outer runCatching.
    val selectedLength = fileContext.caretInfos.single().selectionRange.length
    // The VirtualFile length is a Long and is narrowed to Int for the request event.
    val fileSize = fileContext.file.length.toInt()
    log(event = TransformEvent.Request(
      promptType = getKind(request),
      phase = phase,
      fileSizeInChars = fileSize,
      selectedLength = selectedLength,
      file = fileContext.file))

    // The inner runCatching lets both outcomes be logged before getOrThrow rethrows, so the caller
    // still receives the original exception as the failure. doTransform catches errors around the
    // backend call itself. Failures seen here therefore come from work outside its try block, such
    // as reading content or building the request.
    val transformResult =
      runCatching {
        doTransform(
          query = request.query,
          slashCommand = request.slashCommand,
          fileContext = fileContext,
          ideProject = project
        )
      }.onFailure {
        log(
          event = TransformEvent.ErrorResponse(
            errorCast = TransformEvent.ErrorCause.RUNTIME_EXCEPTION,
            throwable = it.javaClass,
            promptType = getKind(request),
            responseCode = null,
            phase = phase))
      }.onSuccess {
        // A success response is logged even when doTransform returned no modified files, such as
        // after a cancelled, blocked or failed backend call.
        log(
          event = TransformEvent.SuccessResponse(
            requestLatency = request.creationTimeMark.elapsedNow(),
            promptType = getKind(request),
            phase = phase,
            smlMetadata = SmlMetadata.NONE))
      }.getOrThrow()

    // The metadata is attached as user data. reportSession skips any result that lacks it, so
    // dropping this apply block would silence all session analytics and recitation tracking for
    // the result.
    TransformResult(
      originalRequest = request,
      query = request.query,
      slashCommand = request.slashCommand,
      modifiedFiles = transformResult.files,
    )
      .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, transformResult.metadata) }
  }

  /**
   * Reruns the transform with a new query, using the original request's first file context and the
   * previous slash command. The returned result keeps the original request, so further refines or
   * regenerations still target the same file context. Unlike transform, no request or response
   * events are logged, and the request type is not checked.
   */
  override suspend fun refine(
    query: String,
    previousResult: TransformResult
  ): Result<TransformResult> = runCatching {
    val fileContext = previousResult.originalRequest.fileContexts.first()
    // Use previous slash command.
    val slashCommand = previousResult.slashCommand
    // getCurrentProject may yield null. doTransform then omits rules, recent user actions and
    // other files, and sends no custom-slash-command event.
    val project = getCurrentProject()
    val transformResult =
      doTransform(
        query = query,
        slashCommand = slashCommand,
        fileContext = fileContext,
        ideProject = project
      )

    TransformResult(originalRequest = previousResult.originalRequest, query = query, slashCommand = slashCommand, modifiedFiles = transformResult.files)
      .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, transformResult.metadata) }
  }

  /**
   * Repeats the original query with the previous slash command, producing a fresh attempt at the
   * same edit.
   */
  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> =
    runCatching {
      val request = previousResult.originalRequest
      require(request is TransformRequest.CustomTransform) {
        "Transform backend currently only supports custom transforms"
      }

      val fileContext = request.fileContexts.first()
      val query = request.query
      // Use previous slash command.
      val slashCommand = previousResult.slashCommand
      val project = getCurrentProject()
      val transformResult =
        doTransform(
          query = query,
          slashCommand = slashCommand,
          fileContext = fileContext,
          ideProject = project,
        )

      // regenerationCount is the previous result's count plus one, so each regeneration in a chain
      // increases it by exactly one.
      TransformResult(
        originalRequest = request,
        query = request.query,
        slashCommand = slashCommand,
        modifiedFiles = transformResult.files,
        regenerationCount = previousResult.regenerationCount + 1
      )
        .apply { putUserData(AIPLUGIN_TRANSFORM_METADATA, transformResult.metadata) }
    }

  /**
   * Applies a chat code block to a file. If no file-change metadata matches the chunk's index, the
   * method returns without doing anything. The line counts treat the chunk text as a diff: for the
   * chunk "+++ b/A.kt", "+foo", "-bar", " baz", changedLines is 2 and addedLines is 1, because
   * header lines starting with "+++" or "---" are excluded.
   */
  override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {
    val fileChangeForChunk = getFileChangeForChunk(request) ?: return
    // The lookup can return null when no file exists at that path; the file type then falls back
    // to a name-based lookup.
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fileChangeForChunk.filePath)
    val codeIntegrationService = service<AiPluginCodeIntegrationService>()
    val changedLines = request.chunk.text.lines().count { line ->
      (line.startsWith("+") && !line.startsWith("+++")) || (line.startsWith("-") && !line.startsWith("---"))
    }
    val addedLines = request.chunk.text.lines().count { line -> line.startsWith("+") && !line.startsWith("+++") }
    // Counts the UTF-8 bytes of the whole chunk, including context and header lines, so multi-byte
    // characters count more than once.
    val addedRemovedCharacters = request.chunk.text.toByteArray().size
    val fileType = virtualFile?.fileType ?: FileTypeManager.getInstance().getFileTypeByFileName(fileChangeForChunk.filePath)
    // Uses the language of the file type when it is language-based, otherwise the chunk's declared
    // language mapped to an IDE language. Either route can leave it null.
    var language = (fileType as? LanguageFileType)?.language?.id
    if (language == null) {
      language = request.chunk.language?.let { it.ideLanguage()?.id }
    }
    val chatMetadata = request.backendSpecificData as? ChatMetadata
    // The integration call itself runs on the EDT dispatcher; everything above runs on the
    // caller's context.
    withContext(Dispatchers.EDT) {
      codeIntegrationService.integrateCodeBlock(request, addedRemovedCharacters, changedLines, virtualFile, fileChangeForChunk,
                                                chatMetadata, addedLines, language)
    }
  }

  /**
   * Walks each (result, events) pair of the session. Only the first pair counts as the first
   * event, which getPhase uses to choose the phase.
   */
  override fun reportSession(transformSessionReport: TransformSessionReport) {
    val iterator = transformSessionReport.events.iterator()
    var index = 0
    while (iterator.hasNext()) {
      // index is incremented before the metadata check. If the first pair has no metadata and is
      // skipped, no later pair is treated as first.
      val isFirstEvent = index++ == 0
      val (transformResult, events) = iterator.next()
      val metadata = transformResult.getUserData(AIPLUGIN_TRANSFORM_METADATA) ?: continue
      // Compares the original content with the new content of the first modified file. With no
      // modified file, the comparison is against an empty string.
      val (addedCharacters, addedLines) = getChangedCharactersAndLines(
        metadata.originalContent,
        transformResult.modifiedFiles.firstOrNull()?.newContent ?: ""
      )
      val promptType = getKind(transformResult.originalRequest)
      val filteredEvents = filterEvents(events)
      val originFile = transformResult.originalRequest.fileContexts.first().file
      var isSuggestionAccepted = false

      filteredEvents.forEach { event ->
        when (event) {
          is TransformResultEvent.Display ->
            log(TransformEvent.TransformShown(SmlMetadata.NONE, promptType, getPhase(transformResult, isFirstEvent)))
          is TransformResultEvent.AcceptAll -> {
            sendAcceptAllEvent(metadata, addedCharacters, addedLines)
            log(TransformEvent.TransformAccepted(SmlMetadata.NONE, promptType, getPhase(transformResult, isFirstEvent)))
            // A suggestion is recorded, and the annotator later restarted, only when a current
            // project is found.
            getCurrentProject()?.let { project ->
              RecitationTrackingService.getInstance(project).addAcceptedSuggestion(originFile, metadata.suggestion)
              isSuggestionAccepted = true
            }
          }
          is TransformResultEvent.AcceptPart -> {
            sendAcceptPartEvent(metadata, addedCharacters, addedLines, event)
            log(TransformEvent.TransformAccepted(SmlMetadata.NONE, promptType, getPhase(transformResult, isFirstEvent)))
            // Without a suggestion (no new content was produced), partial accepts are only
            // reported to analytics. A partial accept marks the session accepted only if at least
            // one citation intersects the accepted fragment.
            metadata.suggestion?.let { suggestion ->
              val partialSuggestions = createSuggestionsForAcceptedPart(suggestion, event.lineFragment)
              getCurrentProject()?.let { project ->
                partialSuggestions.forEach { partialSuggestion ->
                  RecitationTrackingService.getInstance(project).addAcceptedSuggestion(originFile, partialSuggestion)
                  isSuggestionAccepted = true
                }
              }
            }
          }
        }
      }

      // Trigger external annotator to highlight accepted code-generation.
      if (isSuggestionAccepted) triggerRecitationExternalAnnotator(originFile)
    }
  }

  /**
   * Restarting the daemon for the file's PSI re-runs its annotators. Nothing happens if there is
   * no current project or no PSI file.
   */
  private fun triggerRecitationExternalAnnotator(file: VirtualFile) {
    getCurrentProject()?.let { project ->
      file.getPsiFile(project)?.let { psiFile ->
        DaemonCodeAnalyzer.getInstance(project).restart(psiFile)
      }
    }
  }

  private fun filterEvents(events: List<TransformResultEvent>): List<TransformResultEvent> {
    // If an accept-all event is present, partial-accept events are dropped.
    val hasAcceptAllEvent = events.any { it is TransformResultEvent.AcceptAll }
    // For example, [Display, AcceptPart, AcceptAll] becomes [Display, AcceptAll]; Display events
    // are always kept.
    return if (hasAcceptAllEvent) events.filterNot { it is TransformResultEvent.AcceptPart }
    else events
  }

  /**
   * Creates an accepted suggestion for each citation intersecting the accepted part, with the
   * citation indexes made relative to the cited snippet.
   */
  @VisibleForTesting
  fun createSuggestionsForAcceptedPart(suggestion: Suggestion, lineFragment: LineFragment): List<AcceptedSuggestion> {
    // Uses the fragment's offsets on the second (new-text) side, which are in the same coordinates
    // as suggestion.content and the citation indexes.
    val acceptedSnippet = TextRange(lineFragment.startOffset2, lineFragment.endOffset2)
    val resultSuggestions = mutableListOf<AcceptedSuggestion>()

    val citations = suggestion.citations ?: emptyList()
    citations.forEach { citation ->
      val citationRange = TextRange(citation.startIndex.toInt(), citation.endIndex.toInt())
      // Compose TextRange.intersects needs a real overlap, so touching ranges do not count. With
      // the accepted range [10,20), a citation at [15,40) matches and [20,30) does not.
      if (acceptedSnippet.intersects(citationRange)) {
        // The new citation covers the whole cited snippet, not just the overlap. For [15,40), the
        // content is substring(15, 40) and the citation becomes 0..25.
        val newCitation = Citation().apply {
          this.uri = citation.uri
          this.license = citation.license
          startIndex = 0
          endIndex = citation.endIndex - citation.startIndex
        }
        resultSuggestions.add(AcceptedSuggestion(content = suggestion.content.substring(citation.startIndex.toInt(), citation.endIndex.toInt()),
                                                 citations = mutableListOf(newCitation)))
      }
    }

    // Prompt citations produce separate suggestions that carry only the prompt citation. One
    // accepted part can therefore yield several suggestions, one per intersecting citation of
    // either kind.
    val promptCitations = suggestion.promptCitations ?: emptyList()
    promptCitations.forEach { promptCitation ->
      val citationRange = TextRange(promptCitation.startIndex.toInt(), promptCitation.endIndex.toInt())
      if (acceptedSnippet.intersects(citationRange)) {
        val newPromptCitation = PromptCitation().apply {
          this.repositoryUri = promptCitation.repositoryUri
          this.filepath = promptCitation.filepath
          startIndex = 0
          endIndex = promptCitation.endIndex - promptCitation.startIndex
        }
        resultSuggestions.add(AcceptedSuggestion(content = suggestion.content.substring(promptCitation.startIndex.toInt(), promptCitation.endIndex.toInt()),
                                                 promptCitations = mutableListOf(newPromptCitation)))
      }
    }

    return resultSuggestions
  }

  /**
   * Built-in commands marked isInEditorPrompt come first. When the flag is on, the project's
   * custom template commands are appended after them.
   */
  override fun slashCommands(project: Project): List<TransformSlashCommand> {
    val commands = mutableListOf<TransformSlashCommand>()
    commands.addAll(AiPluginTransformSlashCommand.entries.filter { it.isInEditorPrompt })

    val isCustomSlashCommandEnabled = service<FeatureFlagsService>().customSlashCommandsEnabled()

    // Add custom slash commands if the feature flag is enabled.
    if (isCustomSlashCommandEnabled) {
      commands.addAll(customSlashCommands(project))
    }

    return commands
  }

  /**
   * This service never reports an exceeded quota. In this file, quota state is only changed
   * through QuotaService inside doTransform.
   */
  override fun hasExceededQuota(): Boolean {
    return false
  }

  /**
   * DISABLED when no file change matches the chunk. With chat checkpoints on, an already accepted
   * change offers CAN_ROLLBACK. A false or null isAccepted value, or checkpoints off, gives
   * CAN_ACCEPT.
   */
  override fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): TransformService.IntegrateCodeBlockState {
    val fileChangeForChunk = getFileChangeForChunk(request) ?: return TransformService.IntegrateCodeBlockState.DISABLED
    return if (StudioBotFlags.getInstance().isChatCheckpointEnabled())  {
      if (fileChangeForChunk.isAccepted.value == true)
        TransformService.IntegrateCodeBlockState.CAN_ROLLBACK
      else TransformService.IntegrateCodeBlockState.CAN_ACCEPT
    }
    else TransformService.IntegrateCodeBlockState.CAN_ACCEPT
  }

  /**
   * Switches to the EDT before handing the query and file context to chat, passing this service
   * along.
   */
  private suspend fun forwardQueryToChat(query: String, fileContext: FileContext) {
    withContext(Dispatchers.EDT) {
      forwardQueryToChatOnEdt(fileContext, this@AiPluginTransformService, query)
    }
  }

  /**
   * Returns the selected text, or an empty string when nothing is selected. The selection offsets
   * must lie within content.
   */
  internal fun getSelectedCode(
    content: String,
    caretInfo: FileContext.CaretInfo,
  ): String {
    return if (caretInfo.hasSelection())
      content.substring(caretInfo.selectionRange.startOffset, caretInfo.selectionRange.endOffset)
    else ""
  }

  /**
   * Recent user actions are only sent for the finish-changes command with a project. They come
   * from a collector stored on the editor's document; the result is null if there is no editor or
   * no collector.
   */
  private fun getRecentUserActions(
    fileContext: FileContext,
    ideProject: Project?,
    slashCommand: TransformSlashCommand?,
  ): List<RecentUserAction>? {
    if (ideProject == null) return null
    if (slashCommand as? AiPluginTransformSlashCommand != AiPluginTransformSlashCommand.FinishChangesSlashCommand) return null

    return fileContext.editor?.document?.getUserData(FinishChangesRecentUserActionsCollector.KEY)?.getAggregatedRecentUserAction()
  }

  /**
   * Context files are only gathered for the finish-changes command with a project. The method
   * walks the editor history in reverse order and keeps files that are open, are not the current
   * file, are not AI-excluded, are not binary, and are valid and existing. Because the sequence is
   * lazy, content is read for at most MAX_OTHER_FILES files.
   */
  private fun getOtherFiles(
    fileContext: FileContext,
    ideProject: Project?,
    slashCommand: TransformSlashCommand?,
  ): List<File>? {
    if (ideProject == null) return null
    if (slashCommand as? AiPluginTransformSlashCommand != AiPluginTransformSlashCommand.FinishChangesSlashCommand) return null

    val aiExcludeService = service<StudioBot>().aiExcludeService(project = ideProject)

    return FileEditorManager.getInstance(ideProject).let { fileEditorManager ->
      EditorHistoryManager.getInstance(ideProject).fileList
        .asReversed()
        .asSequence()
        .filter { fileEditorManager.isFileOpen(it) }
        .filterNot { it == fileContext.file || aiExcludeService.isFileExcluded(it) }
        .filterNot { it.fileType.isBinary }
        .filter { it.isValid && it.exists() }
        .take(MAX_OTHER_FILES)
        .map { virtualFile ->
          val content = runReadAction { FileDocumentManager.getInstance().getDocument(virtualFile)?.text }
          ?: virtualFile.readText()
          File().apply {
            this.content = content
            this.filePath = virtualFile.path
          }
        }
        .toList()
    }
  }

  /**
   * Returns false as soon as any file change's citations must be blocked. A change with no files
   * is kept.
   */
  private fun filterSuggestionsBasedOnCitationSetting(workspaceChange: WorkspaceChange): Boolean {
    workspaceChange.files?.forEach { fileChange ->
      if (service<RecitationUtils>().shouldBlockCitedResponse(citations = fileChange.citations)) return false
    }
    return true
  }

  /**
   * Returns false if citations of any file change cannot be highlighted in the current file. A
   * change with no files is kept.
   */
  private suspend fun filterByPossibilityToHighlightCitations(workspaceChange: WorkspaceChange, fileContext: FileContext): Boolean {
    workspaceChange.files?.forEach { fileChange ->
      if (!service<RecitationUtils>().canHighlightCitations(fileContext.file, fileChange.citations, fileChange.promptCitations)) return false
    }
    return true
  }

  /**
   * Pairs the files to show in the editor with the metadata that will be attached to the result.
   */
  data class TransformResultWithMetadata(
    val files: List<ModifiedFile>,
    val metadata: TransformMetadata,
  )

  @RequiresBackgroundThread
  private suspend fun doTransform(
    query: String,
    slashCommand: TransformSlashCommand?,
    fileContext: FileContext,
    ideProject: Project?
  ): TransformResultWithMetadata {
    val stopwatch = Stopwatch.createStarted()
    /**
     * The completion method label sent to analytics: finish changes is distinguished, and every
     * other command or none counts as plain TransformCode.
     */
    val completionMethod = when {
      slashCommand === AiPluginTransformSlashCommand.FinishChangesSlashCommand -> "TransformCodeFinishChanges"
      else -> "TransformCode"
    }
    val language = fileContext.lang.displayName().lowercase()
    /**
     * Content is read under a read action. The same snapshot is segmented for the request,
     * compared with the returned text, and stored as originalContent.
     */
    val modelRequestContent = runReadAction { fileContext.content() }
    /**
     * Commands that are not built-in AiPlugin commands, including custom template commands, and a
     * missing command are all sent as "NO_COMMAND".
     */
    val ccpaSlashCommand =
      (slashCommand as? AiPluginTransformSlashCommand)?.convertToCcpaTransformApiCommand() ?: "NO_COMMAND"

    /**
     * Sent before the request, so the event is recorded whether or not the backend call succeeds.
     */
    sendCustomSlashCommandEventIfNeeded(query, ideProject)
    val request =
      TransformCodeRequest().apply {
        project = service<CaicProjectService>().caicProjectId.value
        requestId = RequestId.create()
        userPrompt = query
        command = ccpaSlashCommand
        ideContext =
          IDEContext().apply {
            currentFile =
              File().apply {
                codeLanguage = language
                filePath = fileContext.file.path
                // Only the first caret is used to split the file into segments.
                segments = getSegments(modelRequestContent, fileContext.caretInfos.first())
              }

            // Add rules only when a project is available.
            if (ideProject != null) {
              // An empty rule list is turned into null, so the request carries no rules field in
              // that case.
              rules = RulesPromptsProvider().getRuleTexts(ideProject).map { ruleText ->
                Rule().apply { instruction = ruleText }
              }.takeIf { it.isNotEmpty() }
            }

            recentUserActions = getRecentUserActions(fileContext, ideProject, slashCommand)
            otherFiles = getOtherFiles(fileContext, ideProject, slashCommand)
          }
        enablePromptEnhancement = true
      }

    val sessionIndex = service<AiPluginIdeSessionTracking>().getIdeSessionIndex().toString()
    /**
     * The completion index increases on every call, including calls that later fail or are
     * cancelled.
     */
    val completionIndex = service<AiPluginCompletionIndexCounter>().incrementAndGet().toString()

    val metricsMetadata =
      CompletionCommonMetricsMetadata(
        projectId = request.project,
        completionIndex = completionIndex,
        completionMethod = completionMethod,
        language = language,
        sessionIndex = sessionIndex,
        processingDetails = null,
        headers = null,
        citationMetricsMetadata = null,
      )

    /**
     * Pre-response metadata, which is also returned on cancellation or failure. Without a slash
     * command, the label is "natural_language".
     */
    val metadata =
      TransformMetadata(
        projectId = request.project,
        language = language,
        sessionIndex = sessionIndex,
        completionIndex = completionIndex,
        originalContent = modelRequestContent,
        completionMethod = completionMethod,
        metricsMetadata = metricsMetadata,
        slashCommand = slashCommand?.command ?: "natural_language"
      )

    try {
      val (response, headers) = AiPluginApi.getInstance().transformCode(request)
      backendLogger.info("Transform code response: $response, trace ID: ${TrackingEvent.getTraceId(headers)}")
      // Updates the shared RAG status from the processing details; a missing value is passed on as
      // null.
      service<RagStatusState>().setRagStatus(response.processingDetails?.r)

      // Drop changes whose citations are blocked by the citation setting.
      val workspaceChangesWithoutBlockedCitations = (response.workspaceChanges ?: emptyList())
        .filter { workspaceChange -> filterSuggestionsBasedOnCitationSetting(workspaceChange) }

      // Filter by whether we can highlight citations, otherwise drop.
      val filteredWorkspaceChanges = workspaceChangesWithoutBlockedCitations.filter { workspaceChange ->
        filterByPossibilityToHighlightCitations(workspaceChange, fileContext)
      }

      // Citation counts cover only the changes that survived both filters.
      val citationMetricsMetadata =
        CompletionCitationMetricsMetadata(
          citationCount =
          filteredWorkspaceChanges.sumOf { workspaceChange ->
            workspaceChange.files?.sumOf { it.citations?.size ?: 0 } ?: 0
          },
          promptCitationCount =
          filteredWorkspaceChanges.sumOf { workspaceChange ->
            workspaceChange.files?.sumOf { it.promptCitations?.size ?: 0 } ?: 0
          })
      val successCompletionMetricsMetadata = metricsMetadata.copy(
        processingDetails = response.processingDetails,
        headers = headers,
        citationMetricsMetadata = citationMetricsMetadata)

      // A successful response clears any previously recorded quota exhaustion.
      QuotaService.getInstance().resetCompletionQuotaLimit()
      UsageTrackerService.getInstance().trackLsInlineCompletionSuccess(
        metadata = successCompletionMetricsMetadata,
        latency = stopwatch.elapsed(),
        generatedCodeSnippetCount = filteredWorkspaceChanges.size,
        intent = response.detectedIntent?.label)

      // Thrown only when the server returned changes and every one was blocked by the citation
      // setting. If changes were dropped only because their citations cannot be highlighted, an
      // empty result is returned without an error.
      if (workspaceChangesWithoutBlockedCitations.isEmpty() && !response.workspaceChanges.isNullOrEmpty()) {
        throw CitationBlockingException()
      }

      // For now we work with only a single file change.
      val firstFileChange = filteredWorkspaceChanges.getOrNull(0)?.files?.getOrNull(0)

      // The server may omit newText; if it is missing or unchanged, no changes are applied.
      val hasNewContent =
        firstFileChange?.newText != null && firstFileChange.newText != modelRequestContent
      // Only the first file of the first kept change is used. If its newText is null or equals the
      // content that was sent, no file is modified; for example, an unchanged echo of the file
      // gives an empty list.
      val modifiedFiles =
        if (hasNewContent) listOf(ModifiedFile.EditedFile(fileContext.file, firstFileChange!!.newText, emptyList()))
        else emptyList()

      // Suggestion of the edited file, used for recitation tracking.
      val suggestion = if (hasNewContent) {
        Suggestion()
          .setContent(firstFileChange!!.newText ?: "")
          .setCitations(firstFileChange.citations)
          .setPromptCitations(firstFileChange.promptCitations)
          .setTelemetry(SuggestionTelemetry().setCommentLines(firstFileChange.telemetry?.commentLines))
      } else null

      // We can assume that the network is functioning correctly here since we have received a
      // response from the server.
      service<NetworkStatusService>().setNetworkStatusToOk()

      // Offered events are not sent for outline generation.
      if (slashCommand !== AiPluginTransformSlashCommand.OutlinesSlashCommand) {
        // Offered events use the success metadata, the kept changes and the file actually shown,
        // with latency measured up to this point.
        sendOfferedEvents(
          metadata.copy(
            metricsMetadata = successCompletionMetricsMetadata,
            headers = headers,
            processingDetails = response.processingDetails),
          filteredWorkspaceChanges,
          modifiedFiles,
          stopwatch.elapsed())
      }

      return TransformResultWithMetadata(
        modifiedFiles,
        metadata.copy(
          metricsMetadata = successCompletionMetricsMetadata,
          headers = headers,
          processingDetails = response.processingDetails,
          suggestion = suggestion))
    } catch (e: CancellationException) {
      // A cancelled call yields an empty result with the pre-response metadata instead of an
      // exception, so transform reports it as a success with no files.
      backendLogger.debug("Transform code request was cancelled by the client", e)
      return TransformResultWithMetadata(emptyList(), metadata)
    } catch (e: Throwable) {
      if (e is CitationBlockingException) {
        backendLogger.info("Transform code response blocked to due blockingCitedContentEnabled setting")
        logger.info("Transform code response blocked to due blockingCitedContentEnabled setting", e)
      }

      // When the server error carries one of these detected intents, for example "explain_code",
      // the query goes to chat instead. No notification or quota update happens on that path.
      val shouldForwardToChat = listOf("explain_code", "unsupported", "unknown").contains((e as? GoogleJsonResponseException)?.detectedIntent)

      if (shouldForwardToChat) {
        forwardQueryToChat(query, fileContext)
      } else {
        // A RESOURCE_EXHAUSTED server status marks the completion quota as exhausted.
        if (e is GoogleJsonResponseException && e.status() == Status.RESOURCE_EXHAUSTED)
          QuotaService.getInstance().setCompletionQuotaLimitExhausted(e)

        val errorSource = ErrorHandler.ErrorSource.TransformCode
        val modelError = ModelProvider.activeModelProvider().errorHandler.convertExceptionToModelError(e, errorSource)
        // The error is converted through the active model provider's handler, and the editor
        // notification is skipped for diff-apply errors.
        if (showNotification(e, ccpaSlashCommand)) {
          AiPluginNotificationService.getInstance().notifyErrorInEditor(modelError, errorSource)
        }
        // Only Google JSON errors carry headers, so every other error is logged with the trace ID
        // "none".
        val traceId = (e as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
        backendLogger.warn("Transform code failed, trace ID: $traceId", e)
        logger.info("Failed to transformCode", e)
      }

      // Every caught non-cancellation error is tracked as a failure, including citation blocking
      // and queries forwarded to chat.
      UsageTrackerService.getInstance().trackLsInlineCompletionFailure(
        metadata = metricsMetadata,
        latency = stopwatch.elapsed(),
        exception = e,
        intent = (e as? GoogleJsonResponseException)?.detectedIntent)

      return TransformResultWithMetadata(emptyList(), metadata)
    }
  }

  /**
   * True for any error that is not a GoogleJsonResponseException, and for Google errors whose
   * reason is anything other than DIFF_APPLY_ERROR.
   */
  private fun showNotification(e: Throwable, ccpaSlashCommand: String): Boolean {
    return e !is GoogleJsonResponseException || e.reason != "DIFF_APPLY_ERROR"
  }

  /**
   * Flattens the file changes of every FileChanges metadata entry and returns the first whose
   * index equals the chunk's index, or null if none does.
   */
  private fun getFileChangeForChunk(request: TransformRequest.IntegrateCodeBlock): IntegrateCodeBlockMetadata.FileChange? {
    return request.metadata.filterIsInstance<IntegrateCodeBlockMetadata.FileChanges>().flatMap { it.fileChanges }.firstOrNull { it.index == request.chunk.index }
  }

  /**
   * Splits the content into three segments: prefix, selected, suffix. For "abcdef" with selection
   * 2..4, they are "ab", "cd" (selected) and "ef". With no selection and the caret at 3, they are
   * "abc", an empty selected segment and "def". The offsets must lie within content.
   */
  private fun getSegments(
    content: String,
    caretInfo: FileContext.CaretInfo,
  ): List<FileSegment> {
    val (segmentStart, segmentEnd) =
      if (caretInfo.hasSelection())
        caretInfo.selectionRange.startOffset to caretInfo.selectionRange.endOffset
      else caretInfo.offset to caretInfo.offset

    return listOf(
      FileSegment().apply { setContent(content.substring(0, segmentStart)) },
      FileSegment().apply { setContent(content.substring(segmentStart, segmentEnd)).setIsSelected(true) },
      FileSegment().apply { setContent(content.substring(segmentEnd)) },
    )
  }

  /**
   * Reloads the template state on each call, so newly added custom commands appear without
   * caching.
   */
  private fun customSlashCommands(project: Project): List<TransformSlashCommand> {
    return PromptTemplatesManager.getInstance(project).loadState().slashCommandsPrompts.map { PromptTemplateTransformSlashCommand(it) }
  }

  // If the query matches custom command input text, then send an invoked-custom-slash-command
  // event.
  private fun sendCustomSlashCommandEventIfNeeded(query: String, ideProject: Project?){
    if (ideProject == null) return

    // The query must exactly equal a custom command's input text; a custom command with extra user
    // text does not match.
    val isCustomSlashCommand: Boolean = customSlashCommands(ideProject).any { customSlashCommand -> customSlashCommand.inputTextWhenSelected == query }
    if (isCustomSlashCommand) {
      // Picks the first built-in command whose command text starts the query, or null if none
      // does. Null is passed on as the base command.
      val baseCommand = AiPluginTransformSlashCommand.entries.firstOrNull { query.startsWith(it.command) }
      val customVariablesCount = PromptTemplateMacros.calculateCustomVariableCount(query)
      UsageTrackerService.getInstance().trackInvokeCustomSlashCommand(baseCommand?.command, customVariablesCount)
    }
  }

  companion object {
    /**
     * Key under which doTransform's metadata travels on TransformResult from transform, refine and
     * regenerate to reportSession.
     */
    val AIPLUGIN_TRANSFORM_METADATA: Key<TransformMetadata> =
      Key.create("aiplugin.transform.metadata")

    private val SUPPORTED_FEATURES: EnumSet<TransformService.Feature> =
      EnumSet.of(TransformService.Feature.GENERATE_CODE, TransformService.Feature.CUSTOM_TRANSFORMATION)

    /**
     * The flag lambda is evaluated on every supportsFeature call, so flag changes take effect
     * without rebuilding the map.
     */
    private val SUPPORTED_FEATURES_BEHIND_FLAGS = EnumMap<TransformService.Feature,  () -> Boolean>(
      mapOf(
        TransformService.Feature.SLASH_COMMAND to {
          StudioBotFlags.getInstance().isSlashCommandEnabled
        },
      )
    )

    /**
     * Upper bound on open files sent as extra context for finish changes.
     */
    private const val MAX_OTHER_FILES = 10

    private val gson = GsonBuilder().disableHtmlEscaping().create()
  }
}
