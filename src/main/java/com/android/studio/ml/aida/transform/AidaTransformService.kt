/*
 * Runs AIDA-backed code transforms, turning each custom, document-element or suggested-fix request
 * into a call on the matching per-kind transform helper and returning the outcome as a Result.
 * Each phase (initial transform, refine, regenerate) logs a request event, times the work and logs
 * a success or error event under one session id string. refine, regenerate and reportSession read
 * that id back from the result's user data, so they expect a result already passed through
 * addSessionId by transform. reportSession turns a finished session into shown, accepted or
 * rejected events, plus client events sent off the caller's thread. Code-block integration
 * rewrites a chat chunk as a custom transform on the active editor, runs it under background
 * progress, and either hands the result to applyTransformResult on the EDT or shows a notification
 * with a retry action.
 */
package com.android.studio.ml.aida.transform

import com.android.studio.ml.FileContext
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformEvent
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformService
import com.android.studio.ml.TransformService.Feature
import com.android.studio.ml.TransformService.IntegrateCodeBlockState
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.aida.AidaEndpoint
import com.android.studio.ml.aida.REPORT_EVENT_DEADLINE
import com.android.studio.ml.aida.AidaProtoUtils
import com.android.studio.ml.bot.getPsiFile
import com.android.studio.ml.bot.getTextEditor
import com.android.studio.ml.bot.action.CodeSelectionUtils
import com.android.studio.ml.bot.action.transform.notifyTransformError
import com.android.studio.ml.bot.action.transform.notifyTransformInfo
import com.android.studio.ml.bot.diff.BotDiffLauncher
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.android.tools.idea.studiobot.mimetype.isCompatibleWith
import com.android.tools.idea.studiobot.prompts.Prompt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.ui.UIUtil
import java.util.EnumSet
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration

/**
 * Service that executes transforms through AIDA.
 */
class AidaTransformService(
  private val model: AidaTransformModel = AidaTransformModel(),
  private val sessionIdProvider: () -> UUID = UUID::randomUUID,
) : TransformService {

  private val logger = Logger.getInstance(AidaTransformService::class.java)

  /**
   * Answers only from the fixed SUPPORTED_FEATURES set; any feature not listed there returns
   * false.
   */
  override fun supportsFeature(feature: Feature): Boolean = feature in SUPPORTED_FEATURES

  @RequiresBackgroundThread
  override suspend fun transform(
    request: TransformRequest,
    project: Project,
  ): Result<TransformResult> {
    // A new id is made for every initial transform; it comes from the constructor-supplied
    // provider, which is random by default.
    val sessionId = sessionIdProvider().toString()
    val phase = TransformEvent.Phase.INITIAL_TRANSFORM
    // The request event is logged before any work starts, so it is logged even when the transform
    // later fails.
    reportRequest(request, phase, sessionId)
    // start is the request's age when work begins, and the logged duration is the age at the end
    // minus start. Example: a request created 200 ms earlier that takes 1.5 s gives start 200 ms,
    // end 1.7 s and a logged duration of 1.5 s.
    val start = request.creationTimeMark.elapsedNow()
    val result =
      runCatching {
          // Exceptions thrown inside runCatching, including the one for IntegrateCodeBlock, come
          // back as a failed Result; the chained also logs the response event for both outcomes.
          val transformResult =
            when (request) {
              is TransformRequest.CustomTransform -> AidaCustomTransforms(model).transform(request, project)
              is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).transform(request, project)
              is TransformRequest.IntegrateCodeBlock -> {
                // Code-block requests are rejected here; integrateCodeBlock handles them by
                // building a CustomTransform instead, so this branch ends in an error response
                // event.
                throw IllegalArgumentException("Integrate Code Block is not supported")
              }
              is TransformRequest.SuggestedFixTransform -> AidaSuggestedFixTransforms(model).transform(request, project)
            }
          // Only successful results reach addSessionId; later calls read the id back with
          // getUserData(AIDA_TRANSFORM_SESSION_ID).
          transformResult.addSessionId(sessionId)
        }
        .also { reportResponse(it, request, phase, request.creationTimeMark.elapsedNow() - start, sessionId) }
    return result
  }

  @RequiresBackgroundThread
  override suspend fun refine(
    query: String,
    previousResult: TransformResult,
  ): Result<TransformResult> {
    // requireNotNull runs outside runCatching, so a result without a session id makes refine throw
    // instead of returning a failure, and no request event is logged.
    val sessionId = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_SESSION_ID))
    // A refinement reuses the original request, so its kind and its timing mark come from the
    // first transform of the session.
    val request = previousResult.originalRequest
    val phase = TransformEvent.Phase.REFINE
    reportRequest(request, phase, sessionId)
    val start = request.creationTimeMark.elapsedNow()
    val result =
      runCatching {
          val transformResult =
            when (request) {
              is TransformRequest.CustomTransform -> AidaCustomTransforms(model).refine(query, previousResult, request)
              is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).refine(query, previousResult, request)
              is TransformRequest.IntegrateCodeBlock -> {
                throw IllegalArgumentException("${request::class.java.simpleName} is not supported")
              }
              is TransformRequest.SuggestedFixTransform ->
                AidaSuggestedFixTransforms(model).refine(query, previousResult, request)
            }
          transformResult.addSessionId(sessionId)
        }
        .also { reportResponse(it, request, phase, request.creationTimeMark.elapsedNow() - start, sessionId) }
    return result
  }

  @RequiresBackgroundThread
  override suspend fun regenerate(previousResult: TransformResult): Result<TransformResult> {
    // As in refine, a missing session id throws before any metrics are logged.
    val sessionId = requireNotNull(previousResult.getUserData(AIDA_TRANSFORM_SESSION_ID))
    val request = previousResult.originalRequest
    val phase = TransformEvent.Phase.REGENERATE
    reportRequest(request, phase, sessionId)
    val start = request.creationTimeMark.elapsedNow()
    val result =
      runCatching {
          val transformResult =
            when (request) {
              is TransformRequest.CustomTransform -> AidaCustomTransforms(model).regenerate(previousResult, request)
              is TransformRequest.DocumentElement -> AidaDocumentTransforms(model).regenerate(previousResult, request)
              is TransformRequest.IntegrateCodeBlock -> {
                throw IllegalArgumentException("${request::class.java.simpleName} is not supported")
              }
              is TransformRequest.SuggestedFixTransform ->
                AidaSuggestedFixTransforms(model).regenerate(previousResult, request)
            }
          transformResult.addSessionId(sessionId)
        }
        .also { reportResponse(it, request, phase, request.creationTimeMark.elapsedNow() - start, sessionId) }
    return result
  }

  /**
   * Reports a TransformSessionReport to AIDA/Clearcut.
   */
  override fun reportSession(transformSessionReport: TransformSessionReport) {
    // Set when any accept event is seen; it decides whether a rejection is logged after the loop.
    var acceptedEventReceived = false
    val allEvents = transformSessionReport.allEvents()
    // An empty report logs nothing.
    val firstShownEvent = allEvents.firstOrNull() ?: return
    // Every event in the report is logged under the session id of the first event's result.
    val sessionId = requireNotNull(firstShownEvent.transformResult.getUserData(AIDA_TRANSFORM_SESSION_ID))
    allEvents.forEach { transformEvent ->
      if (transformEvent is TransformResultEvent.AcceptPart || transformEvent is TransformResultEvent.AcceptAll) {
        acceptedEventReceived = true
      }
      // Results are compared with ==; events for the first result are passed to getPhase with
      // isFirst set to true.
      val firstShown = firstShownEvent.transformResult == transformEvent.transformResult
      reportClearcutEvent(transformEvent, sessionId, firstShown)
    }
    if (!acceptedEventReceived) {
      // With no accept, the last event is logged again as a rejection, with isFirst true only if
      // it was the sole event. Example: Display(A), Display(B) gives two shown events, then B
      // rejected with isFirst false.
      reportClearcutEvent(allEvents.last(), sessionId, allEvents.size == 1, true)
    }

    // Each event makes a network call bounded by REPORT_EVENT_DEADLINE; running them on a pooled
    // thread keeps that wait off the caller's thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      allEvents.forEach {
        reportCESEvent(it)
      }
    }
  }

  override suspend fun integrateCodeBlock(request: TransformRequest.IntegrateCodeBlock) {
    // Throws IllegalArgumentException when showDiffViewer is false, before any editor work.
    require(request.showDiffViewer) {
      "Codeblock integration without showing diff viewer is not supported."
    }

    val project = request.project
    // Returns quietly when there is no text editor, the editor has no virtual file, or no PSI file
    // is found.
    val editor = getTextEditor(project) ?: return
    val file =
      readAction {
        val file = editor.virtualFile ?: return@readAction null
        getPsiFile(file, project)
      } ?: return
    val language = readAction { getLanguage(editor) }
    requireNotNull(language) { "No MimeType for language: $language!" }

    // The query is "Apply Changes:" followed by the chunk text, with a single file context holding
    // the caret offset and selection, both read in a read action.
    val req =
      TransformRequest.CustomTransform(
        query = "Apply Changes:\n${request.chunk.text}",
        files =
          listOf(
            FileContext(
              file = file.virtualFile,
              language = language,
              selectedRanges =
                listOf(
                  readAction {
                    FileContext.CaretInfo(
                      editor.caretModel.offset,
                      CodeSelectionUtils.getSelectionRange(editor),
                    )
                  }
                ),
              editor = editor,
              null,
            )
          ),
      )
    // Uses the request's launcher when set, otherwise the shared INSTANCE.
    val botDiffLauncher = request.botDiffLauncher ?: BotDiffLauncher.INSTANCE
    runIntegrateCodeBlockAction(project, req, editor, botDiffLauncher)
  }

  /**
   * Every failed check returns DISABLED; CAN_ACCEPT is returned only when the chunk has a
   * language, the editor is shown, editable, writable, has a language, and the two languages are
   * compatible.
   */
  override fun canIntegrateCodeBlock(request: TransformRequest.IntegrateCodeBlock): IntegrateCodeBlockState {
    require(request.showDiffViewer) {
      "Codeblock integration without showing diff viewer is not supported."
    }
    // Verify this is a supported language.
    val chunkLanguage = request.chunk.language ?: return IntegrateCodeBlockState.DISABLED
    val editor = getTextEditor(request.project) ?: return IntegrateCodeBlockState.DISABLED
    // The editor must be on screen and not a read-only viewer.
    if (!UIUtil.isShowing(editor.contentComponent)) return IntegrateCodeBlockState.DISABLED
    if (editor.isViewer) return IntegrateCodeBlockState.DISABLED

    // Verify the file is writable and has the same language as the active editor.
    if (editor.virtualFile?.isWritable != true) return IntegrateCodeBlockState.DISABLED
    val editorLanguage = getLanguage(editor) ?: return IntegrateCodeBlockState.DISABLED

    // Compatibility is checked from the chunk's language toward the editor's language.
    return if (chunkLanguage.isCompatibleWith(editorLanguage)) {
      IntegrateCodeBlockState.CAN_ACCEPT
    } else {
      IntegrateCodeBlockState.DISABLED
    }
  }

  suspend fun runIntegrateCodeBlockAction(
    project: Project,
    req: TransformRequest.CustomTransform,
    editor: Editor,
    botDiffLauncher: BotDiffLauncher,
  ) {
    val message = SmlBundle.message("sml.studiobot.ask.transform.progress.message")
    // Goes through this service's own transform, so the request gets a fresh session id and the
    // usual metrics; the third argument makes the progress cancellable.
    val result = withBackgroundProgress(project, message, true) { transform(req, project) }
    // Each run builds its own scope on Dispatchers.Default, used only by the retry actions below;
    // SupervisorJob keeps one failed retry from cancelling the scope.
    val coroutineScope =
      CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("IntegrateCodeBlock")
      )
    return result.fold(
      onSuccess = { transformResult ->
        if (transformResult.modifiedFiles.isEmpty()) {
          logger.warn("Gemini returned the identity transformation.")
          notifyTransformInfo(
            project,
            SmlBundle.message("sml.studiobot.codeBlock.action.applyChanges.text"),
            "sml.studiobot.transform.empty",
            retryAction = {
              coroutineScope.launch {
                // A retry repeats the whole action with the same request and therefore starts a
                // new session with a new id.
                runIntegrateCodeBlockAction(
                  project,
                  req,
                  editor,
                  botDiffLauncher,
                )
              }
            },
          )
        } else {
          // applyTransformResult runs on the EDT, and this call suspends until it finishes.
          withContext(Dispatchers.EDT) {
            applyTransformResult(editor, botDiffLauncher, project, transformResult)
          }
        }
      },
      onFailure = { t ->
        logger.warn(
          "Gemini failed to return a valid transformation!",
          if (ApplicationManager.getApplication().isUnitTestMode) null else t,
        )
        notifyTransformError(
          project,
          SmlBundle.message("sml.studiobot.codeBlock.action.applyChanges.text"),
          "sml.studiobot.transform.error",
          t,
          retryAction = {
            coroutineScope.launch {
              // Failures also offer a retry that reruns the full action with the same arguments on
              // the retry scope.
              runIntegrateCodeBlockAction(project, req, editor, botDiffLauncher)
            }
          },
        )
      },
    )
  }

  /**
   * Does the same request, time and response logging as the public methods, but exceptions from
   * operation are not caught, so a throwing operation logs no response event.
   */
  private inline fun retrieveWithMetrics(
    request: TransformRequest,
    phase: TransformEvent.Phase,
    sessionId: String,
    operation: (TransformRequest) -> Result<TransformResult>,
  ): Result<TransformResult> {
    reportRequest(request, phase, sessionId)
    val start = request.creationTimeMark.elapsedNow()
    val result = operation.invoke(request)
    reportResponse(result, request, phase, request.creationTimeMark.elapsedNow() - start, sessionId)
    return result
  }

  /** Logs that a transform of [request] was asked for in [phase]. */
  private fun reportRequest(request: TransformRequest, phase: TransformEvent.Phase, sessionId: String) {
    // Only the first file of the request is reported; IntegrateCodeBlock requests report no file.
    val file =
      when (request) {
        is TransformRequest.CustomTransform -> request.files.firstOrNull()
        is TransformRequest.DocumentElement -> request.files.firstOrNull()
        is TransformRequest.SuggestedFixTransform -> request.files.firstOrNull()
        is TransformRequest.IntegrateCodeBlock -> null
      }
    // Length of the first caret's selection, or 0 when there is no file, caret or selection.
    // Example: a selection from offset 10 to 25 gives 15.
    val selectedLength = file?.caretInfos?.firstOrNull()?.selectionRange?.length ?: 0
    logger.debug("transform session $sessionId: ${request.getKind()} $phase")
    // File length is the virtual file's length cast to Int, or 0 when there is no file.
    MetricsReporter.getInstance()
      .logTransformEvent(TransformEvent.Request(request.getKind(), phase, file?.file?.length?.toInt() ?: 0, selectedLength, file?.file))
  }

  /** Logs how the transform of [request] in [phase] ended, and how long it took. */
  private fun reportResponse(
    result: Result<TransformResult>,
    request: TransformRequest,
    phase: TransformEvent.Phase,
    duration: Duration,
    sessionId: String,
  ) {
    // Success events take SmlMetadata from the "SML_METADATA" entry, using NONE when it is missing
    // or of another type; failures are always logged as RUNTIME_EXCEPTION with the throwable's
    // class.
    val event =
      result.fold(
        onSuccess = {
          TransformEvent.SuccessResponse(duration, request.getKind(), phase, it.metadata["SML_METADATA"] as? SmlMetadata ?: SmlMetadata.NONE)
        },
        onFailure = { TransformEvent.ErrorResponse(TransformEvent.ErrorCause.RUNTIME_EXCEPTION, it.javaClass, request.getKind(), null, phase) },
      )
    logger.debug("transform session $sessionId: $event")
    MetricsReporter.getInstance().logTransformEvent(event)
  }

  /**
   * Uses the same "SML_METADATA" lookup and NONE fallback as reportResponse, but reads the kind
   * from the result's original request.
   */
  private fun getParameters(event: TransformResultEvent): Pair<TransformEvent.Kind, SmlMetadata> {
    val kind = event.transformResult.originalRequest.getKind()
    val metadata = event.transformResult.metadata["SML_METADATA"] as? SmlMetadata ?:
    SmlMetadata.NONE
    return kind to metadata
  }

  private fun reportClearcutEvent(event: TransformResultEvent, sessionId: String, isFirst: Boolean, isRejection: Boolean = false) {
    val phase = event.getPhase(isFirst)
    val reporter = MetricsReporter.getInstance()
    val (kind, metadata) = getParameters(event)
    // A rejection is logged as TransformRejected whatever the event's own type is.
    val transformEvent =
      if (isRejection) {
        TransformEvent.TransformRejected(metadata, kind, phase, sessionId)
      } else {
        // This when has no else branch, so Display, AcceptAll and AcceptPart are all the event
        // types it can receive.
        when (event) {
          is TransformResultEvent.Display -> TransformEvent.TransformShown(metadata, kind, phase, sessionId)
          is TransformResultEvent.AcceptAll, is TransformResultEvent.AcceptPart -> TransformEvent.TransformAccepted(metadata, kind, phase, sessionId)
        }
      }
    reporter.logTransformEvent(transformEvent)
  }

  private fun reportCESEvent(event: TransformResultEvent) {
    // Nothing is sent unless the user has opted into analytics.
    if (isAnalyticsOptedIn()) {
      // The proto is built outside the try, so errors while building it are not caught here.
      val request = AidaProtoUtils.registerGenerateCodeClientEvent(event)
      // Any exception from the call is logged at info and dropped, so one failed event does not
      // stop the loop in reportSession.
      try {
        AidaEndpoint.getInstance()
          .eventServiceStub
          .withDeadlineAfter(REPORT_EVENT_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .registerClientEvent(request)
      } catch (e: Exception) {
        logger.info("could not log a transform event", e)
      }
    }
  }

  /**
   * State about an AIDA-specific [TransformResult] that we toss around in
   * [TransformResult.getUserData].
   */
  internal data class AidaTransformData(
    val project: Project,
    val userQuery: String,
    val generatedContent: String,
    val language: MimeType,
    val history: Prompt?,
  )

  companion object {
    /**
     * The features reported by supportsFeature.
     */
    private val SUPPORTED_FEATURES =
      EnumSet.of(
        Feature.REFINE_TRANSFORMATION,
        Feature.DOCUMENT_ELEMENT,
        Feature.CUSTOM_TRANSFORMATION,
        Feature.REGENERATE_TRANSFORMATION,
        Feature.GENERATE_CODE,
      )

    /**
     * AIDA_TRANSFORM_DATA holds AidaTransformData; only the session id key is read in this class.
     */
    internal val AIDA_TRANSFORM_DATA = Key.create<AidaTransformData>("aida.transform.data")
    internal val AIDA_TRANSFORM_SESSION_ID = Key.create<String>("aida.transform.uuid")

    /**
     * Returns the path relative to the file's content root, or the bare file name when there is no
     * content root, no relative path, or the relative path equals the full path. Example:
     * /p/app/src/A.kt under root /p/app gives "src/A.kt"; a file outside every root gives "A.kt".
     */
    internal suspend fun VirtualFile.relativePathOrFileName(project: Project) =
      readAction {
          ProjectFileIndex.getInstance(project).getContentRootForFile(this)
        }
        ?.let { VfsUtilCore.getRelativePath(this, it) }
        ?.takeUnless { it == path } ?: name
  }
}
