/*
 * Tracks the files and planning artifacts an agent changes in a project, grouped by trajectory,
 * and drives their review in the editor. addFileChanges turns incoming FileChange records into
 * AgentChange entries, or hands files in the session's artifact directory to addArtifact, and
 * publishes them through the global changes and artifacts flows and the per-trajectory flows. Each
 * AgentChange diffs the document into anchored chunks and shows them as an inline suggestion
 * session with accept and reject controls. Accepting, rolling back and resolving in the editor all
 * end in reportChangeResolved followed by removeChange. setUp must run to start the
 * editor-selection, VFS, document and settings listeners, and removing the last change stops them
 * again.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.GeminiTelemetryEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ChangesDrawerSettings
import com.android.studio.ml.bot.context.IdeEvent
import com.android.studio.ml.bot.context.IdeHistoryService
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.studiobot.FileChange
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactFileExtension
import com.google.common.annotations.VisibleForTesting
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.ArtifactDirectory
import com.google.studiobot.agentsdk.conversations.planning.convertArtifactToTitle
import com.google.studiobot.controller.planning.editor.MarkdownArtifactCommentingSessionEditor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findDocument
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.messages.MessageBusConnection
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.annotations.TestOnly

/**
 * Project-level service; the dispatchers and metrics reporter are constructor parameters so
 * callers can substitute the EDT and background contexts that every EDT hop in this class goes
 * through.
 */
@Service(Service.Level.PROJECT)
class AgentChangesDrawerState(
  val project: Project,
  val scope: CoroutineScope,
  val metricsReporter: MetricsReporter = MetricsReporter.getInstance(),
  val edtDispatcher: CoroutineContext = Dispatchers.EDT,
  val defaultDispatcher: CoroutineContext = Dispatchers.Default,
) : Disposable {

  /**
   * Two-argument constructor that passes the shared MetricsReporter and Dispatchers.EDT explicitly
   * and leaves defaultDispatcher at its default of Dispatchers.Default.
   */
  @Suppress("unused")
  constructor(project: Project, scope: CoroutineScope) :
    this(
      project,
      scope,
      MetricsReporter.getInstance(),
      Dispatchers.EDT,
    )

  /**
   * Collapsed flags per trajectory id, created lazily; a trajectory that has never been seen
   * starts collapsed (true).
   */
  private val _collapsedByTrajectory = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

  /**
   * Returns the same flow instance that setCollapsed writes to, so a collector obtained before any
   * setCollapsed call still sees later updates.
   */
  fun collapsedFlow(trajectoryId: String): StateFlow<Boolean> {
    return _collapsedByTrajectory.getOrPut(trajectoryId) { MutableStateFlow(true) }
  }

  fun setCollapsed(trajectoryId: String, collapsed: Boolean) {
    // Creates the flow when it is missing so the value survives until a reader asks; e.g.
    // setCollapsed("t1", false) followed by collapsedFlow("t1").value yields false.
    _collapsedByTrajectory.getOrPut(trajectoryId) { MutableStateFlow(true) }.value = collapsed
  }

  /**
   * Compose state for the change the user last picked through reviewChange; removeChange resets it
   * when that exact instance is removed.
   */
  @get:RequiresEdt
  @set:RequiresEdt
  var explicitSelectedChange by mutableStateOf<AgentChange?>(null)

  /**
   * All pending changes across trajectories. Lookups by file or path use singleOrNull, which
   * yields null unless exactly one entry matches.
   */
  val changes = MutableStateFlow<PersistentList<AgentChange>>(persistentListOf())
  /**
   * Artifact files paired with the trajectory id they were first added under; addArtifact keeps at
   * most one pair per file.
   */
  val artifacts = MutableStateFlow<PersistentList<Pair<VirtualFile, String>>>(persistentListOf())
  /**
   * Per-trajectory view of the same AgentChange instances as changes; removeChange removes a
   * change from every trajectory's list.
   */
  private val _changesByTrajectory = ConcurrentHashMap<String, MutableStateFlow<PersistentList<AgentChange>>>()
  private val _artifactsByTrajectory = ConcurrentHashMap<String, MutableStateFlow<PersistentSet<AgentArtifact>>>()
  /**
   * An unknown trajectory id gets a new empty flow, which is then kept in the map until clear
   * runs.
   */
  fun changesFlow(trajectoryId: String): StateFlow<PersistentList<AgentChange>> {
    return _changesByTrajectory.getOrPut(trajectoryId) { MutableStateFlow(persistentListOf()) }
  }

  fun artifactsFlow(trajectoryId: String): StateFlow<PersistentSet<AgentArtifact>> {
    return _artifactsByTrajectory.getOrPut(trajectoryId) { MutableStateFlow(persistentSetOf()) }
  }
  /**
   * Job started by dispose, exposed so that the asynchronous clear can be awaited.
   */
  @TestOnly var disposalJob: Job? = null

  /**
   * clear requires the EDT, so disposal launches it on edtDispatcher instead of running it inline;
   * any pending changes are reported as accepted because the IDE closed.
   */
  override fun dispose() {
    disposalJob =
      scope.launch(edtDispatcher) {
        clear(ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.ACCEPT_ALL_CLOSED_IDE)
      }
  }

  /**
   * Files the agent created that were later deleted, recorded by the VFS listener so that a
   * following deletion record for the same file is not shown as a change.
   * cancelListenersAndConnections resets it.
   */
  val deletedCreatedFiles = MutableStateFlow<PersistentList<VirtualFile>>(persistentListOf())

  /**
   * Files touched by a chunk rejection or a rollback since the last read of
   * getFilesWithRecentlyRevertedChanges.
   */
  private val _filesWithRecentlyRevertedChanges = MutableStateFlow<PersistentSet<VirtualFile>>(persistentSetOf())

  /**
   * Read-and-reset: a second call returns an empty set until another rejection or rollback adds
   * files.
   */
  fun getFilesWithRecentlyRevertedChanges(): Set<VirtualFile> {
    val files = _filesWithRecentlyRevertedChanges.value
    _filesWithRecentlyRevertedChanges.value = persistentSetOf()
    return files
  }

  /**
   * Original contents of files whose change was undone in the editor, kept so that addFileChanges
   * can skip the next incoming change if it only restores those contents; each entry is consumed
   * on its first lookup.
   */
  private val revertedInEditorOriginalContents = ConcurrentHashMap<VirtualFile, String>()

  @VisibleForTesting var messageBusConnection: MessageBusConnection? = null
  private var settingsCollectionJob: kotlinx.coroutines.Job? = null
  @VisibleForTesting var listenerDisposable: Disposable? = null

  /**
   * Each start call replaces the connection or disposable it set up before, while the settings
   * collection is skipped if its job is still held.
   */
  fun setUp() {
    startMessageBusListeners()
    startDocumentChangesListener()
    startSettingsCollection()
  }

  /**
   * Every pending change is reported with the given reason (none when the reason is null) and
   * removed, then all per-trajectory maps are emptied and listeners torn down, so setUp must run
   * again before events are tracked.
   */
  @RequiresEdt
  fun clear(reason: ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction?) {
    // Snapshot taken first because removeChange replaces changes.value while the loop runs; the
    // persistent list being iterated stays the same.
    val changesToClear = changes.value

    changesToClear.forEach { change ->
      reason?.let { reportChangeResolved(change, it) }
      removeChange(change)
    }
    _filesWithRecentlyRevertedChanges.value = persistentSetOf()
    revertedInEditorOriginalContents.clear()
    // Also needed when changes was already empty, because removeChange only tears down listeners
    // after removing a change.
    cancelListenersAndConnections()
    artifacts.value = persistentListOf()
    _artifactsByTrajectory.clear()
    _changesByTrajectory.clear()
    _collapsedByTrajectory.clear()
  }

  /**
   * Besides disconnecting listeners, this forgets deletedCreatedFiles and stops reacting to the
   * editor-diff setting.
   */
  private fun cancelListenersAndConnections() {
    listenerDisposable?.let { Disposer.dispose(it) }
    listenerDisposable = null
    messageBusConnection?.disconnect()
    messageBusConnection = null
    deletedCreatedFiles.value = persistentListOf()
    settingsCollectionJob?.cancel()
    settingsCollectionJob = null
  }

  /**
   * Always adds the artifact to the trajectory's set, but adds it to the global list only when no
   * pair holds that file yet, and only that first time registers non-plan artifacts with
   * commenting and submitting switched off.
   */
  fun addArtifact(artifact: VirtualFile, trajectoryId: String) {
    val name = getArtifactDisplayName(artifact)
    _artifactsByTrajectory.getOrPut(trajectoryId) { MutableStateFlow(persistentSetOf()) }.update { it.add(AgentArtifact(artifact, name)) }
    var isNew = false
    // isNew flips only inside the branch that appends, so a file already listed under any
    // trajectory leaves it false.
    artifacts.update {
      if (it.none { pair -> pair.first == artifact }) {
        isNew = true
        it.add(artifact to trajectoryId)
      } else it
    }
    // When the artifact is first added, commenting is disabled unless it's the implementation plan.
    if (isNew) {
      // Matches by file name; a name that no Artifact entry has, or that several entries share,
      // yields null, and that null type is passed on to registration.
      val artifactType = Artifact.entries.singleOrNull { it.fileName == artifact.name }
      val isPlan = artifactType == Artifact.IMPLEMENTATION_PLAN
      if (!isPlan) {
        val commentingEditor =
          MarkdownArtifactCommentingSessionEditor.getInstance().registerArtifactFile(project, artifact, artifactType)
        commentingEditor.commentingEnabled.value = false
        commentingEditor.canSubmitComments.value = false
      }
    }
  }

  /**
   * A known artifact uses its declared title; any other name goes through convertArtifactToTitle.
   */
  private fun getArtifactDisplayName(artifact: VirtualFile): String {
    val matchingArtifact = Artifact.entries.singleOrNull { it.fileName == artifact.name }
    return matchingArtifact?.title ?: convertArtifactToTitle(artifact.name)
  }

  /**
   * Launched on edtDispatcher so it can be called from any thread; the true argument asks the
   * editor to take focus.
   */
  fun openArtifact(artifact: AgentArtifact) {
    scope.launch(edtDispatcher) { FileEditorManager.getInstance(project).openFile(artifact.artifact, true) }
  }

  /**
   * Inner class so its reject handler can record reverted files in the enclosing service. Chunks
   * move from chunks into acceptedChunks or rejectedChunks as the user acts, are dropped into
   * rejectedChunks when their range is invalid or undone, and when chunks becomes empty
   * onChangeResolved fires.
   */
  inner class AgentChange(
    val trajectoryId: String,
    val file: VirtualFile?,
    val originalContents: String?,
    val isNewFile: Boolean,
    val isDeletion: Boolean,
    val relativePath: String,
    val project: Project,
    val onChangeResolved: (AgentChange) -> Unit,
    val fileIcon: KeyedIcon? = null,
    val metadata: SmlMetadata,
    val nioPath: Path? = null,
  ) : Disposable {

    /**
     * Backslashes become slashes so the path can be compared with the normalized FileChange paths
     * in addFileChanges; with neither file nor nioPath it is an empty string.
     */
    val filePath: String = (file?.path ?: nioPath?.toString() ?: "").replace('\\', '/')
    val fileName: String = file?.name ?: nioPath?.fileName?.toString() ?: ""

    /**
     * Set by acceptChange and rollbackChange before they edit or remove anything, so the
     * onChangeResolved callback reached through updateChunks during a revert does not report a
     * second, in-editor resolution.
     */
    var isBeingResolved = false

    /**
     * Added line count over pending chunks, recomputed by every updateChunks call.
     */
    @get:RequiresEdt @set:RequiresEdt var plus by mutableIntStateOf(0)
      private set

    @get:RequiresEdt @set:RequiresEdt var minus by mutableIntStateOf(0)
      private set

    /**
     * Tool call ids that touched this file, without duplicates, sent with the resolution metrics.
     */
    @get:RequiresEdt var toolCallIds: PersistentList<String> = persistentListOf()
      private set

    /**
     * Starts as the original contents and is replaced by each addChange call with that change's
     * before text, so the latest diff compares only against the agent's most recent edit.
     */
    @get:RequiresEdt var contentsBeforeLatestChange: String = originalContents ?: ""
      private set

    /**
     * The [AnchoredDiffChunk]s currently pending review for this [AgentChange].
     *
     * Chunks are set when [addChange] is called, and removed when they are accepted, rejected or
     * their range marker becomes invalid or stale (see [updateChunks]).
     */
    @get:RequiresEdt var chunks: PersistentList<AnchoredDiffChunk> = persistentListOf()
      private set

    /** The list of [AnchoredDiffChunk]s in [chunks] that were manually accepted by the user. */
    @get:RequiresEdt
    var acceptedChunks: PersistentList<AnchoredDiffChunk> = persistentListOf()
      private set

    /**
     * The list of [AnchoredDiffChunk]s in [chunks] that were manually rejected by the user or
     * degraded.
     */
    @get:RequiresEdt
    var rejectedChunks: PersistentList<AnchoredDiffChunk> = persistentListOf()
      private set

    /**
     * The [AnchoredDiffChunk]s of the latest change that lie within previously accepted chunks and
     * are not covered by an unresolved chunk relative to [originalContents].
     */
    @get:RequiresEdt
    var activeChunksWithinBoundsOfPreviouslyAcceptedChunks: PersistentList<AnchoredDiffChunk> =
      persistentListOf()
      private set

    /** [AnchoredDiffChunk]s that were intersected by a subsequent change from the AI agent. */
    @get:RequiresEdt
    var iteratedChunks: PersistentList<AnchoredDiffChunk> = persistentListOf()
      private set

    /**
     * Set by reviewChange when the file is not selected; cleared once a session starts or the
     * first chunk gets focus.
     */
    @get:RequiresEdt @set:RequiresEdt var shouldFocusFirstDiffChunkOnNextOpen = false
    @get:RequiresEdt internal var inlineDiffSession: AgentDrawerEditorSuggestionControlSession? = null
      private set

    /**
     * Child of the inline session holding the editor toolbars.
     */
    private var toolbarDisposable: Disposable? = null

    /**
     * Nothing happens when the change carries no before text. For a deletion only the tool id and
     * session cancel apply, and with no document the chunks stay as they were. Otherwise two diffs
     * are built against the live document: against originalContents (what the drawer shows
     * overall) and against contentsBeforeLatestChange (what this edit touched).
     */
    @RequiresEdt
    fun addChange(change: FileChange, toolCallId: String?) {
      val diffBefore = change.diffInfo.before ?: return
      // Must be assigned before the second diff below, which reads it.
      contentsBeforeLatestChange = diffBefore
      if (toolCallId != null && !toolCallIds.contains(toolCallId)) {
        toolCallIds = toolCallIds.add(toolCallId)
      }

      cancelDiffSession()
      if (isDeletion) return

      val document = runReadAction { file?.findDocument() } ?: return

      val changesRelativeToOriginalContents =
        getAnchoredDiffChunksForCommittedChange(document, originalContents ?: "")

      // Base chunks that exactly repeat an accepted chunk (same original text, new text and range)
      // are already resolved and are not shown again.
      val unresolvedChangesRelativeToOriginalContents =
        changesRelativeToOriginalContents.filter { candidate ->
          acceptedChunks.none { alreadyResolved ->
            alreadyResolved.originalContent == candidate.originalContent &&
              alreadyResolved.newContent == candidate.newContent &&
              alreadyResolved.rangeMarker.textRange == candidate.rangeMarker.textRange
          }
        }

      val changesRelativeToLatestChange =
        getAnchoredDiffChunksForCommittedChange(document, contentsBeforeLatestChange)

      // A previously accepted change intersected by the latest change should also be included in
      // [activeChunksWithinBoundsOfPreviouslyAcceptedChunks], even if there is no longer a
      // [changesRelativeToLatestChange] matching that area -- e.g., if the latest change reverted
      // all previous changes.
      val uncoveredActiveRanges =
        activeChunksWithinBoundsOfPreviouslyAcceptedChunks.filter { chunk ->
          changesRelativeToLatestChange.none {
            it.rangeMarker.textRange.intersects(chunk.rangeMarker.textRange)
          }
        }

      // A latest-edit chunk, or a still-active one the edit no longer covers, is kept only if it
      // lies wholly inside an accepted chunk and inside a base chunk and inside no unresolved base
      // chunk; TextRange.contains here means the whole range fits.
      val pendingActiveChunks =
        (changesRelativeToLatestChange + uncoveredActiveRanges).filter { chunk ->
          val range = chunk.rangeMarker.textRange

          // The range must lie within a previously accepted chunk.
          val originalChange =
            acceptedChunks.find { it.rangeMarker.textRange.contains(range) } ?: return@filter false

          // Check that the range exists in the base diff (changesRelativeToOriginalContents)
          val baseChange =
            changesRelativeToOriginalContents.find { it.rangeMarker.textRange.contains(range) }
              ?: return@filter false

          // The range must not lie within an unresolved change.
          unresolvedChangesRelativeToOriginalContents.none {
            it.rangeMarker.textRange.contains(range)
          }
        }

      // Pending chunks the new edit overlaps are counted as iterated. TextRange.intersects also
      // counts touching ranges, so a chunk at 10..20 and an edit at 20..30 both match.
      val newIterations =
        chunks.filter { chunk ->
          val range = chunk.rangeMarker.textRange
          changesRelativeToLatestChange.any { range.intersects(it.rangeMarker.textRange) }
        }

      iteratedChunks = (iteratedChunks + newIterations).toPersistentList()
      activeChunksWithinBoundsOfPreviouslyAcceptedChunks = pendingActiveChunks.toPersistentList()

      // Keep only the merged chunks that overlap an existing chunk or the latest change.
      val updatedMergedChunks =
        (unresolvedChangesRelativeToOriginalContents + pendingActiveChunks).filter { chunk ->
          val range = chunk.rangeMarker.textRange

          chunks.any { it.rangeMarker.textRange.intersects(range) } ||
            changesRelativeToLatestChange.any { it.rangeMarker.textRange.intersects(range) }
        }

      chunks = updatedMergedChunks.toPersistentList()
      // Drops chunks already undone in the document and recomputes counts; it may resolve the
      // change if nothing is left.
      updateChunks()
    }

    @RequiresEdt
    override fun dispose() {
      cancelDiffSession()
      chunks.forEach { Disposer.dispose(it) }
      acceptedChunks.forEach { Disposer.dispose(it) }
      rejectedChunks.forEach { Disposer.dispose(it) }
      activeChunksWithinBoundsOfPreviouslyAcceptedChunks.forEach { Disposer.dispose(it) }
      iteratedChunks.forEach { Disposer.dispose(it) }
      chunks = persistentListOf()
      acceptedChunks = persistentListOf()
      rejectedChunks = persistentListOf()
    }

    @RequiresEdt
    fun cancelDiffSession() {
      inlineDiffSession?.let { Disposer.dispose(it) }
      inlineDiffSession = null
      toolbarDisposable?.let { Disposer.dispose(it) }
      toolbarDisposable = null
    }

    @RequiresEdt
    fun updateChunks(chunksToAdd: List<AnchoredDiffChunk> = emptyList()) {
      val vFile = file
      if (vFile?.isValid != true) return
      val document = runReadAction { file?.findDocument() } ?: return
      // A chunk is dropped when its range marker is invalid or the document text in its range is
      // its originalContent again (the change was undone).
      val invalidChunks =
        chunks.filter {
          // A chunk counts as undone when the text in its range is its original content again,
          // e.g. the user typed the old line back.
          val hasInvalidRange = !it.rangeMarker.isValid
          val hasStaleContent = it.rangeMarker.isValid &&
            document.getText(it.rangeMarker.textRange) == it.originalContent
          hasInvalidRange || hasStaleContent
        }
      // Removes the editor control anchored on each dropped chunk so the inline session stops
      // offering it.
      invalidChunks.forEach { chunk ->
        inlineDiffSession?.controls?.value?.singleOrNull { it.insertedRangeMarker == chunk.rangeMarker }?.let {
          Disposer.dispose(it)
        }
      }

      rejectedChunks = rejectedChunks.addAll(invalidChunks)
      val validChunks = chunks.removeAll(invalidChunks)
      chunks = (validChunks + chunksToAdd).toPersistentList()
      // Lines are counted without the trailing newline character.
      plus = chunks.sumOf { if (it.newContent.isEmpty()) 0 else it.newContent.dropLast(1).lines().size }
      minus = chunks.sumOf { if (it.originalContent.isEmpty()) 0 else it.originalContent.dropLast(1).lines().size }

      // An agent-created file whose document is empty or missing stays listed even with no chunks;
      // any other change with no chunks left is resolved through onChangeResolved.
      if (chunks.isEmpty()) {
        if (isNewFile) {
          val content = vFile.findDocument()?.text
          if (content.isNullOrEmpty()) return
        }

        onChangeResolved(this)
      }
    }

    @RequiresEdt
    fun focusFirstDiffChunk() {
      val diffSession = inlineDiffSession ?: return
      val controls = diffSession.controls.value
      val interestingDiff = controls.filter { it.isInteresting() }.minByOrNull { it.insertedRangeMarker.startOffset }
      val firstDiff = interestingDiff ?: controls.minByOrNull { it.insertedRangeMarker.startOffset }
      firstDiff?.let {
        diffSession.setSelectedControl(it, true)
        shouldFocusFirstDiffChunkOnNextOpen = false
      }
    }

    @RequiresEdt
    fun focusNextDiffChunk(currentChunk: AnchoredDiffChunk) {
      val controls = inlineDiffSession ?: return
      val candidates =
        controls.controls.value
          .filter { it.insertedRangeMarker.textRange != currentChunk.rangeMarker.textRange }
          .sortedBy { it.insertedRangeMarker.startOffset }

      val next =
        candidates.find { it.insertedRangeMarker.startOffset >= currentChunk.rangeMarker.startOffset }
          ?: candidates.firstOrNull()
      next?.let { controls.setSelectedControl(it, true) }
    }
    /**
     * Creates an inline diff session in the editor without scrolling to or focusing a chunk.
     * Simply adds the overlay diff controls.
     */
    @RequiresEdt
    fun createInlineDiffSession() {
      openInlineDiff(scrollAndFocus = false)
    }

    /**
     * Opens the inline diff session in the editor and scrolls to and focuses the first chunk if
     * that was requested via [shouldFocusFirstDiffChunkOnNextOpen].
     */
    @RequiresEdt
    fun openInlineDiffAndNavigate() {
      openInlineDiff(scrollAndFocus = shouldFocusFirstDiffChunkOnNextOpen)
    }

    @RequiresEdt
    private fun openInlineDiff(scrollAndFocus: Boolean) {
      val showInlineDiffs = ChangesDrawerSettings.getInstance().enableEditorDiffs.value
      if (!showInlineDiffs) return
      val vFile = file
      if (vFile?.isValid != true) return
      if (MarkdownArtifactFileExtension.matches(vFile))
        return // We don't want to open inline diffs for artifact files
      cancelDiffSession()

      updateChunks()
      if (chunks.isEmpty()) return

      // The session receives the chunk list as it stands now; the accept and reject callbacks then
      // update chunks themselves.
      val resolvedChunks = chunks
      val controlSession =
        startSuggestionSessionAndGetListener(
          file = vFile,
          suggestedChunks = resolvedChunks,
          project = project,
          onAccept = {
            chunks = chunks.remove(it)
            acceptedChunks = acceptedChunks.add(it)
            IdeHistoryService.getInstance(project)
              .addEvent(IdeEvent.ChangesResolved(filePath, "Accepted changes in $fileName"))
            updateChunks()
            focusNextDiffChunk(it)
          },
          onReject = {
            chunks = chunks.remove(it)
            rejectedChunks = rejectedChunks.add(it)
            _filesWithRecentlyRevertedChanges.value = _filesWithRecentlyRevertedChanges.value.add(vFile)
            IdeHistoryService.getInstance(project)
              .addEvent(IdeEvent.ChangesResolved(filePath, "Rejected changes in $fileName"))
            updateChunks()
            focusNextDiffChunk(it)
          },
          scrollAndFocus = scrollAndFocus,
        )

      // Without a session no toolbar is attached and the focus flag stays set for the next open.
      if (controlSession == null) {
        Logger.getInstance(AgentChange::class.java).warn("Could not start suggestion session for ${this.file}.")
        return
      }

      inlineDiffSession = controlSession
      // Cleared here whether or not focus was requested, since the open just consumed it.
      shouldFocusFirstDiffChunkOnNextOpen = false
      val fileEditorManager = FileEditorManager.getInstance(project)
      val editors =
        fileEditorManager
          .getEditors(vFile)
          .filterIsInstance<TextEditor>()
          .map { it.editor }
      // With no text editor open for the file the session stays active but no toolbar is attached.
      if (editors.isEmpty()) return
      toolbarDisposable?.let { Disposer.dispose(it) }
      // Parented to the session so the toolbars are disposed together with it.
      val tbDisposable = Disposer.newDisposable(controlSession, "AgentChangesToolbar")
      for (editor in editors) {
        attachAgentChangesToolbar(editor, tbDisposable)
      }
      toolbarDisposable = tbDisposable
    }
  }

  private fun startSettingsCollection() {
    // At most one collector runs; cancelListenersAndConnections clears the job so a later setUp
    // can start another.
    if (settingsCollectionJob != null) {
      return
    }
    settingsCollectionJob =
      scope.launch(defaultDispatcher) {
        ChangesDrawerSettings.getInstance()
          .enableEditorDiffs
          .collect { enabled ->
            if (enabled) {
              showDiffsForSelectedFiles()
            } else {
              withContext(edtDispatcher) {
                changes.value.forEach { change ->
                  change.cancelDiffSession()
                }
              }
            }
          }
      }
  }

  private fun startMessageBusListeners() {
    // Disconnects any earlier connection so repeated setUp calls do not stack subscriptions.
    messageBusConnection?.disconnect()
    messageBusConnection = project.messageBus.connect()
    messageBusConnection?.subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER,
      object : FileEditorManagerListener {
        override fun selectionChanged(event: FileEditorManagerEvent) {
          // Reopening the same file does nothing; a switch to a file with a pending change opens
          // its inline diff, scrolling to a chunk only if reviewChange asked for that.
          if (event.oldFile == event.newFile) return

          val file = changes.value.singleOrNull { it.file == event.newFile } ?: return

          file.openInlineDiffAndNavigate()
        }
      },
    )

    messageBusConnection?.subscribe(
      VirtualFileManager.VFS_CHANGES,
      object : BulkFileListener {
        // Reacts only to events whose file is no longer valid, such as a deletion. It drops the
        // file from both artifact collections and, if a change tracks it, removes that change.
        override fun after(events: List<VFileEvent>) {
          events.forEach { event ->
            val backingFile = event.file ?: return@forEach
            // Only react once the file is no longer valid.
            if (backingFile.isValid) return@forEach
            val artifact = artifacts.value.singleOrNull { it.first == backingFile }
            if (artifact != null) {
              artifacts.update { it.remove(artifact) }
            }
            _artifactsByTrajectory.values.forEach { flow ->
              flow.update { set -> set.removeAll { it.artifact == backingFile } }
            }
            val affectedChange = changes.value.singleOrNull { it.file == event.file } ?: return@forEach
            removeChange(affectedChange)

            // removeChange runs first, so if this was the last change the listener teardown has
            // already emptied deletedCreatedFiles and the file is then recorded into the fresh
            // list.
            if (affectedChange.isNewFile) {
              deletedCreatedFiles.value = deletedCreatedFiles.value.add(backingFile)
            }
          }
        }
      },
    )
  }

  private fun startDocumentChangesListener() {
    // Registered with the global multicaster, so edits to any document arrive here; the disposable
    // is a child of this service, so disposing the service also removes the listener.
    listenerDisposable?.let { Disposer.dispose(it) }
    listenerDisposable = Disposer.newDisposable(this)

    val eventMulticaster = EditorFactory.getInstance().eventMulticaster

    val listener =
      object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
          val affectedFile = FileDocumentManager.getInstance().getFile(event.document)
          // Edits to tracked files refresh chunks, which resolves the change once the user has
          // undone every chunk.
          val affectedChange = changes.value.singleOrNull { it.file == affectedFile } ?: return
          affectedChange.updateChunks()
        }
      }
    eventMulticaster.addDocumentListener(listener, listenerDisposable!!)
  }

  /**
   * Proactively display inline diffs with suggestion controls for all files with changes, given
   * that they are _currently selected_ (opened in editors).
   */
  private suspend fun showDiffsForSelectedFiles() {
    val fileEditorManager = FileEditorManager.getInstance(project)
    for (change in changes.value) {
      if (change.file?.isValid == true && fileEditorManager.selectedFiles.contains(change.file)) {
        withContext(edtDispatcher) {
          change.createInlineDiffSession()
        }
      }
    }
  }

  /**
   * Remove all data related to the change (e.g., overlay diff controls, hideable editor toolbars,
   * etc.)
   */
  @RequiresEdt
  fun removeChange(change: AgentChange) {
    if (explicitSelectedChange === change) {
      explicitSelectedChange = null
    }
    Disposer.dispose(change)
    changes.update { it.remove(change) }
    _changesByTrajectory.forEach { (_, list) -> list.update { it.remove(change) } }

    if (changes.value.isEmpty()) {
      cancelListenersAndConnections()
    }
  }

  /**
   * Sets the selected change and focuses its first diff chunk, or opens the file so that the chunk
   * is focused once the inline diff is shown. Used for manual user interactions.
   */
  @RequiresEdt
  fun reviewChange(change: AgentChange) {
    explicitSelectedChange = change
    if (change.isDeletion) return

    change.updateChunks()
    val openedFiles = FileEditorManager.getInstance(project).selectedFiles
    if (openedFiles.contains(change.file)) {
      change.focusFirstDiffChunk()
    } else {
      change.shouldFocusFirstDiffChunkOnNextOpen = true
      openFileForChange(change)
    }
  }

  /** Accepts all changes in the drawer */
  @RequiresEdt
  fun acceptAllChanges() {
    changes.value.forEach {
      acceptChange(it, ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.ACCEPT_ALL)
    }
  }

  @RequiresEdt
  fun acceptChangesForTrajectory(trajectoryId: String) {
    _changesByTrajectory[trajectoryId]?.value?.forEach {
      acceptChange(it, ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.ACCEPT_ALL)
    }
  }

  /**
   * Acknowledges the change as permanent, reports the resolution to metrics, and removes it from
   * the drawer.
   */
  @RequiresEdt
  fun acceptChange(
    change: AgentChange,
    reason: ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction =
      ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.ACCEPT_INDIVIDUAL,
  ) {
    change.isBeingResolved = true

    IdeHistoryService.getInstance(project)
      .addEvent(
        IdeEvent.ChangesResolved(change.filePath, "Accepted changes in ${change.fileName}")
      )

    reportChangeResolved(change, reason)
    removeChange(change)
  }

  /**
   * Rejects the change by reverting it (deleting the file or restoring its content), reports the
   * resolution to metrics, and removes it from the drawer.
   */
  @RequiresEdt
  fun rollbackChange(
    change: AgentChange,
    reason: ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction =
      ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.REJECT_INDIVIDUAL,
  ) {
    change.isBeingResolved = true

    IdeHistoryService.getInstance(project)
      .addEvent(
        IdeEvent.ChangesResolved(change.filePath, "Rejected/Rolled back changes in ${change.fileName}")
      )

    reportChangeResolved(change, reason)
    change.file?.let {
      _filesWithRecentlyRevertedChanges.value = _filesWithRecentlyRevertedChanges.value.add(it)
    }

    if (change.isDeletion) {
      recreateFile(project, change.filePath, change.originalContents ?: "")
    } else if (change.isNewFile) {
      runWriteAction { change.file?.delete(this) }
    } else {
      // Drops already-undone chunks first so only chunks still applied are reverted;
      // isBeingResolved keeps any resolution it triggers from being reported.
      change.updateChunks()
      // Without a document there is nothing to revert, so the change is removed and the method
      // returns.
      val document = runReadAction { change.file?.findDocument() } ?: return removeChange(change)
      // Reverting from the end of the document backward leaves the offsets of chunks still waiting
      // to be reverted unchanged.
      val rangesToRevert = change.chunks.sortedByDescending { it.rangeMarker.startOffset }
      rangesToRevert.forEach {
        it.revertCommittedChange(document, project)
      }
    }

    removeChange(change)
  }

  @RequiresEdt
  fun rollbackAllChanges() {
    changes.value.forEach {
      rollbackChange(it, ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.REJECT_ALL)
    }
  }

  @RequiresEdt
  fun rollbackChangesForTrajectory(trajectoryId: String) {
    _changesByTrajectory[trajectoryId]?.value?.forEach {
      rollbackChange(it, ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.REJECT_ALL)
    }
  }

  /**
   * false when no review launcher instance exists.
   */
  fun isChangeReviewEnabled(): Boolean =
    ChangesDrawerReviewLauncher.getInstance()?.isEnabled() ?: false

  @RequiresEdt
  fun launchChangeReview(sessionId: String) {
    val reviewLauncher = ChangesDrawerReviewLauncher.getInstance()
    if (reviewLauncher == null) {
      Logger.getInstance(AgentChangesDrawerState::class.java).error("Change review shouldn't be available when there's no handler.")
      return
    }

    val reviewFiles = changes.value.mapNotNull { change ->
      when {
        change.isDeletion -> {
          val backingFile = change.file
          val path = change.nioPath ?: change.file?.toNioPath()
          ChangesDrawerReviewLauncher.DeletedFile(
            backingFile = backingFile,
            path = path,
            originalContent = change.originalContents ?: ""
          )
        }
        change.isNewFile -> {
          change.file?.let { ChangesDrawerReviewLauncher.AddedFile(it) }
        }
        else -> {
          change.file?.let { ChangesDrawerReviewLauncher.ModifiedFile(it, change.originalContents ?: "") }
        }
      }
    }

    reviewLauncher.launchReview(sessionId, project, reviewFiles)
  }

  @RequiresEdt
  private fun reportChangeResolved(
    change: AgentChange,
    reason: ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction,
  ) {
    val interactedChunkRegions =
      change.chunks.size +
        change.acceptedChunks.size +
        change.rejectedChunks.size +
        change.iteratedChunks.size

    val changeResolved =
      ChatBotEvent.ChangesDrawerEvent.ChangeResolved(
        interactedChunkRegions = interactedChunkRegions,
        acceptedModifiedChunks = change.acceptedChunks.size,
        autoAcceptedModifiedChunks =
          if (reason.type == ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.Type.DRAWER_ACCEPTANCE)
            change.chunks.size
          else 0,
        rejectedModifiedChunks = change.rejectedChunks.size,
        autoRejectedModifiedChunks =
          if (reason.type == ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.Type.DRAWER_REJECTION)
            change.chunks.size
          else 0,
        iteratedChunks = change.iteratedChunks.size,
        resolutionReason = reason,
        toolCallIds = change.toolCallIds,
        metadata = change.metadata,
      )

    metricsReporter.logGeminiTelemetryEvent(
      GeminiTelemetryEvent.UiEvent(
        eventEnvelope =
          GeminiTelemetryEvent.EventEnvelope(
            conversationId = change.trajectoryId,
            trajectoryId = change.trajectoryId,
            isAgentMode = true,
          ),
        eventData = GeminiTelemetryEvent.ChangesDrawerEvent(changeResolved = changeResolved),
      )
    )
  }

  /**
   * Add or update file changes in the current changes that will be displayed in the changes
   * drawer.
   */
  suspend fun addFileChanges(
    newChanges: List<FileChange>,
    toolCallId: String?,
    metadata: SmlMetadata = SmlMetadata.NONE,
  ) {
    // The artifact directory exists only with planning mode enabled and a chat session id; without
    // it no change is treated as an artifact.
    val isPlanningFlagEnabled = StudioBotFlags.getInstance().isPlanningModeEnabled
    val sessionId = metadata.chatSessionId
    val artifactDirectory =
      if (isPlanningFlagEnabled && sessionId != null) {
        ArtifactDirectory.getOrCreateArtifactDirectory(project, sessionId)
      } else {
        null
      }
    for (change in newChanges) {
      val virtualFile = change.virtualFile
      // Also a deletion when the file is invalid, the after text is empty and the file is not new;
      // elvis binds tighter than &&, and a null after text counts as not empty.
      val isDeletion = change.isDeletion || (virtualFile != null && !virtualFile.isValid && change.diffInfo.after?.isEmpty() ?: false && !change.isNewFile)
      if ((virtualFile == null) && !isDeletion) {
        Logger.getInstance(AgentChangesDrawerState::class.java).error("Changes drawer change unexpectedly has virtualFile == null and is not a deletion")
        continue
      }
      val isArtifact = MarkdownArtifactFileExtension.matches(change.path)
      // A change is in the artifact directory when its VirtualFile parent is that directory, its
      // parent path equals the directory's NIO path, or the two paths match as strings with
      // backslashes normalized; toNioPath failures fall back to the other checks.
      val isFileChangeInArtifactDirectory = if (sessionId != null && artifactDirectory != null) {
        val changePath = change.path.parent
        val artifactDirPath = try { artifactDirectory.toNioPath() } catch (e: Exception) { null }

        if (virtualFile?.parent == artifactDirectory || (artifactDirPath != null && changePath == artifactDirPath)) {
          true
        } else if (changePath != null) {
          val changePathStr = changePath.toString().replace('\\', '/')
          val dirPathStr = artifactDirectory.path.replace('\\', '/')
          changePathStr == dirPathStr
        } else {
          false
        }
      } else {
        false
      }
      // True exactly when isFileChangeInArtifactDirectory is, so any file in the session's
      // artifact directory is handled as an artifact whatever its extension.
      val isActualArtifactUpdate = (isArtifact || isFileChangeInArtifactDirectory) && isFileChangeInArtifactDirectory
      if (isActualArtifactUpdate) {
        val artifactFileName = change.path.fileName?.toString()
        val isImplementationPlan = artifactFileName == Artifact.IMPLEMENTATION_PLAN.fileName
        if (isImplementationPlan) {
          // sessionId is non-null here because the directory check is only true when a session id
          // exists.
          PlanningModeManager.getInstance(project).onPlanModified(sessionId!!)
          // Log plan creation only when it's actually being created
          if (change.isNewFile) {
            metricsReporter.logChatBotEvent(
              ChatBotEvent.PlanningModeEvent.PlanCreated(id = sessionId)
            )
          }
        }

        virtualFile?.let { addArtifact(it, sessionId!!) }
        if (artifactFileName != null) {
          metricsReporter.logChatBotEvent(
            ChatBotEvent.PlanningModeEvent.ArtifactEdited(
              artifactType = artifactFileName,
              chatSessionId = sessionId!!,
            )
          )
        }
      } else {
        // A file that is gone but not classified as a deletion is skipped.
        if (virtualFile != null && !virtualFile.isValid && !isDeletion) continue

        val foundChange =
          changes.value.singleOrNull { it.filePath == change.path.toString().replace('\\', '/') }

        if (foundChange == null) {
          // If the previous change for this file was undone in the editor, an incoming change
          // whose new content equals that stored original only restores it and is skipped; the
          // entry is removed either way.
          val revertedOriginal =
            virtualFile?.let { revertedInEditorOriginalContents[it] }
          if (revertedOriginal != null) {
            revertedInEditorOriginalContents.remove(virtualFile)
            if (change.newContent == revertedOriginal) continue
          }

          if (isDeletion && virtualFile != null && deletedCreatedFiles.value.contains(virtualFile)) {
            // Deletions of created files that were deleted again are not shown.
            continue
          }

          // The icon is looked up under a read action and only for a valid file.
          val fileIcon =
            if (virtualFile?.isValid == true) {
              runReadAction {
                PsiManager.getInstance(project).findFile(virtualFile)?.getIcon(0)?.toKeyedIconOrNull(javaClass)
              }
            } else {
              null
            }

          val diffInfo = change.diffInfo
          // Falls back to the FileChange's own original content; a non-deletion with neither is
          // skipped with a warning.
          val originalContents = diffInfo?.before ?: change.originalContent

          if (originalContents == null && !isDeletion) {
            Logger.getInstance(AgentChangesDrawerState::class.java)
              .warn("Changes drawer change unexpectedly has diffInfo.before == null")
            continue
          }

          val newChange =
            AgentChange(
              trajectoryId = change.trajectoryId,
              file = virtualFile,
              originalContents = originalContents,
              isNewFile = change.isNewFile,
              isDeletion = isDeletion,
              relativePath = runReadAction {
                virtualFile?.projectRelativePath(project)
                  ?: change.path.toString().replace('\\', '/')
              },
              project = project,
              onChangeResolved = {
                if (changes.value.contains(it) && !it.isBeingResolved) {
                  reportChangeResolved(
                    it,
                    ChatBotEvent.ChangesDrawerEvent.FinalResolutionAction.RESOLVED_IN_EDITOR,
                  )

                  it.file?.let { file -> revertedInEditorOriginalContents[file] = it.originalContents ?: "" }
                  removeChange(it)
                }
              },
              fileIcon = fileIcon,
              metadata = metadata,
              nioPath = change.path,
            )

          // Adding to both flows and computing chunks run in one EDT block, as addChange requires
          // the EDT.
          withContext(edtDispatcher) {
            changes.update { it.add(newChange) }
            _changesByTrajectory
              .getOrPut(newChange.trajectoryId) { MutableStateFlow(persistentListOf()) }
              .update { it.add(newChange) }
            newChange.addChange(change, toolCallId)
          }
        } else {
          withContext(edtDispatcher) { foundChange.addChange(change, toolCallId) }
        }
      }
    }
    // Runs after the loop for every tracked change, so newly added changes to open files get
    // inline diffs at once when the setting allows.
    showDiffsForSelectedFiles()
  }

  @RequiresEdt
  private fun openFileForChange(change: AgentChange) {
    change.file?.takeIf { it.isValid }?.let {
      FileEditorManager.getInstance(project).openFile(it)
    }
  }

  companion object {
    fun getInstance(project: Project): AgentChangesDrawerState = project.service()
  }
}
