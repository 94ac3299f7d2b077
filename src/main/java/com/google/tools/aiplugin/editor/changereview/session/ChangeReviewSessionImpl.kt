/*
 * Manages one change review whose state is mirrored into a JSON-backed VirtualFile. A session is
 * built from a fresh list of file changes or from the file through loadFromFile. From then on, a
 * collector started in init saves state changes: it combines the state flows into PersistedData,
 * drops duplicates and snapshots without review data, debounces, and writes only when the text
 * differs. launchAgent runs the review agent under a mutex so only one runs at a time, and it
 * records the running job in agentJob so stopAgent can cancel it.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.conversations.ConversationsState
import com.google.studiobot.agentsdk.models.ModelId
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgent
import com.google.tools.aiplugin.editor.changereview.analytics.ChangeReviewSessionTracker
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewModelSelector
import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.openapi.vfs.writeText
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A stateful session object responsible for managing the lifecycle and state of a single code review.
 *
 * This class handles loading a review from a file, saving state changes back to the file,
 * and managing the underlying AI agent that performs the review.
 */
@OptIn(FlowPreview::class)
class ChangeReviewSessionImpl(
  override val state: ChangeReviewState,
  override val metadata: SessionMetadata,
  private val virtualFile: VirtualFile,
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val targetFileContents: Map<Path, String>,
  private val ioDispatcher: CoroutineContext = Dispatchers.IO,
) : ChangeReviewSession {
  /**
   * Set only while launchAgent waits on the agent, and cleared in its finally. It is volatile so
   * stopAgent, which may run on another thread, sees the latest job.
   */
  @Volatile private var agentJob: Job? = null
  /**
   * Taken with tryLock, so a launch that finds it held returns at once instead of queuing behind
   * the running agent.
   */
  private val agentMutex = Mutex()

  init {
    // Persist state changes back to the file.
    coroutineScope.launch {
      // combine emits only after every source flow has a value, then again on each change.
      // state.fileChanges is read into each snapshot but is not a source, so it never triggers a
      // save by itself. The filter keeps the file untouched until review data exists. debounce
      // means three updates within 200 ms produce a single write of the last snapshot.
      combine(
          state.changeReviewData,
          state.suggestionFixStates,
          state.generationProgress,
          state.inProgressThemes,
          state.reviewedItemIds,
        ) { changeReviewData, suggestionFixStates, generationProgress, inProgressThemes, reviewedItemIds ->
          PersistedData(
            state.fileChanges,
            changeReviewData = changeReviewData,
            suggestionFixStates = suggestionFixStates,
            generationProgress = generationProgress,
            inProgressThemes = inProgressThemes,
            reviewedItemIds = reviewedItemIds,
            sessionId = metadata.sessionId,
            entryPoint = metadata.entryPoint,
          )
        }
        .distinctUntilChanged()
        .filter { it.changeReviewData != null }
        .debounce(200.milliseconds)
        .collect { saveToFile(it) }
    }
  }

  /** Constructor for when we have a new list of file changes. */
  constructor(
    fileChanges: List<FileChange>,
    sessionId: String,
    virtualFile: VirtualFile,
    project: Project,
    coroutineScope: CoroutineScope,
    entryPoint: ChangeReviewEvent.EntryPoint,
    targetFileContents: Map<Path, String> = emptyMap(),
    ioDispatcher: CoroutineContext = Dispatchers.IO,
  ) : this(
    ChangeReviewState(fileChanges = fileChanges),
    SessionMetadata(sessionId, entryPoint),
    virtualFile,
    project,
    coroutineScope,
    targetFileContents,
    ioDispatcher,
  )

  /**
   * Writes only file changes and metadata, leaving the other PersistedData fields at their
   * defaults. The collector skips snapshots with null review data, so nothing else writes before
   * the agent has produced output.
   */
  internal suspend fun saveInitialStateToFile() {
    saveToFile(
      PersistedData(
        state.fileChanges,
        sessionId = metadata.sessionId,
        entryPoint = metadata.entryPoint,
      )
    )
  }

  private suspend fun saveToFile(data: PersistedData) {
    // Serialized before switching dispatchers. The comparison below skips the write when the text
    // matches, for example when a loaded session re-emits the same state.
    val content = Json.encodeToString(PersistedData.toJson(data))
    withContext(ioDispatcher) {
      val oldContent = virtualFile.readText()
      if (content != oldContent) {
        // VirtualFile writes must run inside a write action.
        backgroundWriteAction { virtualFile.writeText(content) }
      }
    }
  }

  private suspend fun runAgent() {
    // A session that already holds review data, such as one restored from a file, does not run the
    // agent again.
    if (state.changeReviewData.value != null) {
      return
    }
    val conversationState = ConversationManager.getInstance(project).conversationsState
    if (conversationState.value !is ConversationsState.Loaded) {
      // Suspends until the first Loaded value arrives; the check above avoids collecting when it
      // is already loaded.
      conversationState.first { it is ConversationsState.Loaded }
    }
    val activeModel = ChangeReviewModelSelector.getInstance().model.value
    // Returns without starting a tracker; launchAgent's finally still releases the mutex.
    if (activeModel == null) {
      Logger.getInstance(ChangeReviewSessionImpl::class.java)
        .warn("No model available for change review agent.")
      return
    }
    val tracker =
      ChangeReviewSessionTracker(state, metadata, coroutineScope, ModelId.getId(activeModel.config))
    // The tracker shares the session scope and starts before the agent so it observes the whole
    // run.
    tracker.start()
    ChangeReviewAgent(project)
      .runAgent(state, targetFileContents, activeModel, virtualFile.toNioPath())
  }

  /**
   * Launches the Change Review agent.
   *
   * The agent can be prevented from running if it is already running or if output is already
   * present.
   *
   * If the coroutineScope is cancelled, then the agent will be stopped. Otherwise, users should
   * call stopAgent to explicitly stop the agent.
   */
  override fun launchAgent() {
    // The SupervisorJob is a child of the scope's job: cancelling the scope stops the agent, but a
    // failing agent does not cancel the scope.
    val safeCoroutineScope = coroutineScope + SupervisorJob(coroutineScope.coroutineContext[Job])
    safeCoroutineScope.launch {
      if (!agentMutex.tryLock()) {
        return@launch
      }
      try {
        // A child job, stored so stopAgent cancels only this run; join returns once it finishes or
        // is cancelled.
        val job = launch { runAgent() }
        agentJob = job
        job.join()
      } finally {
        // Runs on success, failure or cancellation, so a later launchAgent call can take the lock.
        agentJob = null
        agentMutex.unlock()
      }
    }
  }

  /** Stops the Change Review agent. */
  override fun stopAgent() {
    // Does nothing when no agent is running.
    agentJob?.cancel("Agent stopped due to editor closure")
  }

  companion object {
    /** Constructor for when we already want to parse file contents. */
    internal fun loadFromFile(
      virtualFile: VirtualFile,
      project: Project,
      coroutineScope: CoroutineScope,
      ioDispatcher: CoroutineContext = Dispatchers.IO,
    ): ChangeReviewSessionImpl {
      // Null when the file cannot be read or parsed.
      val persistedData = loadPersistedData(virtualFile)
      // Unreadable files yield an empty session marked COMPLETE_WITH_ERROR.
      val state =
        persistedData?.let { ChangeReviewState.from(it) }
          ?: ChangeReviewState(
            emptyList(),
            generationProgress = ReviewGenerationProgress.COMPLETE_WITH_ERROR(),
          )
      // Without persisted data, the session gets a new random id and the RESTORED entry point.
      val metadata =
        SessionMetadata(
          persistedData?.sessionId ?: UUID.randomUUID().toString(),
          persistedData?.entryPoint ?: ChangeReviewEvent.EntryPoint.RESTORED,
        )
      // Keeps only changes with new content; for two changes where one has null content, the map
      // has one entry, and for duplicate paths toMap keeps the last.
      val targetFileContents = state.fileChanges.mapNotNull { it.newContent?.let { content -> it.path to content } }.toMap()
      return ChangeReviewSessionImpl(
        state,
        metadata,
        virtualFile,
        project,
        coroutineScope,
        targetFileContents,
        ioDispatcher,
      )
    }

    private fun loadPersistedData(virtualFile: VirtualFile): PersistedData? {
      val json =
        try {
          // Read and parse failures are both logged and turned into null rather than thrown.
          Json.parseToJsonElement(virtualFile.readText())
        } catch (e: SerializationException) {
          Logger.getInstance(ChangeReviewSessionImpl.Companion::class.java)
            .error("Unable to parse JSON in ${virtualFile.path}", e)
          return null
        } catch (e: IOException) {
          Logger.getInstance(ChangeReviewSessionImpl.Companion::class.java)
            .error("Unable to read ${virtualFile.path}", e)
          return null
        }
      // fromJson yields null when the JSON is valid but does not match the expected structure;
      // that case is logged but still returned as null.
      val parsedData = PersistedData.fromJson(json)
      if (parsedData == null) {
        Logger.getInstance(ChangeReviewSessionImpl.Companion::class.java)
          .error("Unable to parse change review in ${virtualFile.path}")
      }
      return parsedData
    }
  }
}
