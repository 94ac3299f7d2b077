/*
 * Keeps a linear history of AI-proposed edits, each converted into an IDE diff request chain, with
 * a current position, major/minor version labels, update listeners, in-flight coroutine jobs and a
 * log of result events for reporting. Entry.fromResult turns a TransformResult into a chain, and
 * appendFromCurrentPosition pushes it, dropping any entries ahead of the position as an editor
 * undo stack does. Navigation goes through setPosition, which fires POSITION_UPDATED, while
 * appends fire CONTENTS_CHANGED. Public state access is synchronized on the session instance, and
 * listeners are invoked later on the EDT rather than under the lock.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformSessionReport
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.diff.ephemeral.EphemeralFileManager
import com.android.studio.ml.util.truncate
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import kotlinx.coroutines.Job
import java.nio.file.Path

/**
 * Object which handles the history and sequence of GenAI proposed edits to editor windows. Provides
 * an abstraction to manipulate diff view interactions/display and to simplify which portions of UI
 * handle specific bits of logic.
 */
class TransformSession : UserDataHolderBase() {

  /**
   * One history step: the diff chain shown to the user paired with the result it was built from.
   */
  data class Entry(
    val diffRequestChain: DiffRequestChain,
    val transformResult: TransformResult
  ) {
    /**
     * A null maxLength returns the display query unchanged; otherwise the query is passed through
     * truncate.
     */
    fun getDisplayQuery(maxLength: Int? = null) =
      transformResult.displayQuery.let {
        maxLength?.let { maxLength -> it.truncate(maxLength) } ?: it
      }

    companion object {
      // user data key for list of file paths in the diff request chain
      internal val PATHS = Key.create<List<String>>("com.android.studio.ml.bot.diff.PATHS")
      /**
       * User data key for the deleted files' paths, aligned with the requests that follow the
       * PATHS requests at the end of the chain.
       */
      internal val DELETED_PATHS = Key.create<List<String>>("com.android.studio.ml.bot.diff.DELETED_PATHS")

      fun fromResult(
        project: Project, transformResult: TransformResult, updateListeners: (UpdateListener.UpdateType) -> Unit
      ): Entry {
        // Edited and new files are mapped first, so their requests come first in the chain; toMap
        // keeps insertion order, so keys and values stay index-aligned with PATHS.
        val requestToPath = transformResult.modifiedFiles.mapNotNull {
          // Each request forwards its update events to the session's listeners through the
          // supplied callback.
          val request = it.toDiffRequest(project) { updateListeners(it) } ?: return@mapNotNull null

          // deleted files are collected separately below
          val path = when(it) {
            is ModifiedFile.EditedFile -> it.virtualFile.path
            is ModifiedFile.NewFile -> it.path
            is ModifiedFile.DeletedFile -> return@mapNotNull null
          }
          request to path
        }.toMap()
              
        // Deleted files are mapped in a second pass so their requests and paths form a separate
        // tail of the chain.
        val requestToDeletedPath = transformResult.modifiedFiles.filterIsInstance<ModifiedFile.DeletedFile>().mapNotNull {
          val request = it.toDiffRequest(project) { updateListeners(it) } ?: return@mapNotNull null
          request to it.virtualFile.path
        }.toMap()

        // For example, two edits and one deletion give the chain [edit1, edit2, delete1], PATHS of
        // size 2 and DELETED_PATHS of size 1, so chain index i < PATHS.size maps to PATHS[i] and
        // later indices map to DELETED_PATHS.
        val diffRequestChain = SimpleDiffRequestChain(requestToPath.keys.toList() + requestToDeletedPath.keys.toList() )
        diffRequestChain.putUserData(PATHS, requestToPath.values.toList())
        diffRequestChain.putUserData(DELETED_PATHS, requestToDeletedPath.values.toList())
        return Entry(diffRequestChain, transformResult)
      }

      /**
       * Builds a two-sided request with the original state on the left and the proposed state on
       * the right, titled per kind of change.
       */
      private fun ModifiedFile.toDiffRequest(project: Project, onUpdate: UpdateListener): DiffRequest {
        val diffContentFactory = DiffContentFactory.getInstance()
        return when (this) {
          is ModifiedFile.EditedFile -> {
            val filename = this.virtualFile.name
            val leftContent = diffContentFactory.create(project, this.virtualFile)
            val virtualFile: VirtualFile = this.virtualFile
            // The proposed text is created against the original virtual file, so the right side is
            // typed like that file.
            val rightContent = diffContentFactory.create(project, this.newContent, virtualFile)
            BotSimpleDiffRequest(
              filename,
              leftContent, rightContent,
              virtualFile.name+" (Original)", virtualFile.name+" (Proposed)",
              onUpdate
            )
          }
          is ModifiedFile.NewFile -> {
            val filename = Path.of(this.path).fileName.toString()
            // A new file has no original, so the left side is an ephemeral file for the target
            // path and the diff shows the proposed text as added.
            val leftContent = diffContentFactory.create(project, EphemeralFileManager.getInstance(project).createEphemeralFile(this.path))
            val rightContent = diffContentFactory.create(project, this.newContent)
            BotSimpleDiffRequest(
              filename,
              leftContent, rightContent,
              "(Empty)", this.path+" (Proposed)",
              onUpdate
            )
          }
          is ModifiedFile.DeletedFile -> {
            val filename = this.virtualFile.name
            // The left side holds the deleted file's content through an ephemeral file, and the
            // right side is empty text, so every line shows as removed.
            val originalContent = diffContentFactory.create(project, EphemeralFileManager.getInstance(project).createEphemeralFile(this.virtualFile))
            val deletedContent = diffContentFactory.create(project, "")
            BotSimpleDiffRequest(
              filename,
              originalContent, deletedContent,
              this.virtualFile.name+" (Original)", "(Deleted)",
              onUpdate
            )
          }
        }.apply {
          // Editor titles are hidden only when the diff editor viewer flag is enabled.
          putUserData(DiffUserDataKeysEx.EDITORS_HIDE_TITLE, StudioBotFlags.getInstance().isTransformSessionDiffEditorViewerEnabled)
        }
      }
    }
  }

  companion object {
    val KEY = Key.create<TransformSession>("TransformSession")
  }

  init {
    // The session registers itself in its own user data under KEY at construction.
    putUserData(KEY, this)
  }

  /**
   * Index-aligned with versionNumbers: both are truncated and appended together in
   * appendFromCurrentPosition.
   */
  private val history: MutableList<Entry> = mutableListOf()

  /**
   * (major, minor) version of the history entry at the same index.
   */
  private val versionNumbers: MutableList<Pair<Int, Int>> = mutableListOf()

  /**
   * -1 marks an empty session; the first append moves it to 0.
   */
  private var _position: Int = -1
  val position: Int
    @Synchronized get() { return when {
        _position >= 0 -> { _position }
        else -> { throw IllegalStateException("Cannot get position for an empty TransformSession!") }
      }
    }

  @Synchronized
  fun setPosition(newPosition: Int) {
    // Only existing indices are accepted; setting the current position again returns without
    // notifying listeners.
    if (newPosition !in history.indices) {
      throw IllegalArgumentException("Position $newPosition invalid! Valid positions are ${history.indices}.")
    }
    else if (newPosition == _position) { return }
    _position = newPosition
    updateListeners(UpdateListener.UpdateType.POSITION_UPDATED)
  }

  private val listeners = mutableSetOf<UpdateListener>()
  /**
   * UpdateListener is a functional interface, so it can be implemented with a lambda expression.
   * onUpdate's @param updateType denotes the source of the event which triggered the listener.
   */
  fun interface UpdateListener {
    @RequiresEdt
    fun onUpdate(updateType: UpdateType)
    enum class UpdateType { CONTENTS_CHANGED, POSITION_UPDATED, DIFF_ACCEPTED, DIFF_CLOSED }
  }

  @Synchronized
  fun addListener(listener: UpdateListener, parentDisposable: Disposable? = null): Boolean =
    listeners.add(listener).also { if (it && parentDisposable != null) {
      Disposer.register(parentDisposable) { removeListener(listener) }
    } }
  @Synchronized
  fun removeListener(listener: UpdateListener) = listeners.remove(listener)

  // listeners are notified on the EDT
  @Synchronized
  fun updateListeners(update: UpdateListener.UpdateType) =
    listeners.forEach { listener -> invokeLater { listener.onUpdate(update) } }

  /**
   * Jobs stay here until they complete, so hasPendingJobs reports whether any operation is still
   * running.
   */
  private val operationsInFlight = mutableSetOf<Job>()
  @Synchronized // atomicity required for data-structure mutations
  fun addPendingJob(job: Job) {
    if (operationsInFlight.add(job)) {
      // The completion handler may run on another thread, so removal takes the same session lock;
      // a job already in the set gets no second handler.
      job.invokeOnCompletion { synchronized(this) { operationsInFlight.remove(job) } }
    }
  }
  // Check for jobs in flight
  @Synchronized
  fun hasPendingJobs(): Boolean = operationsInFlight.isNotEmpty()

  /**
   * Add a transform result event to this transform session.
   * See [TransformResultEvent].
   */
  @Synchronized
  fun addTransformResultEvent(transformResultEvent: TransformResultEvent) {
    transformResultEvents.add(transformResultEvent)
  }

  /**
   * Remove a transform result event from this transform session.
   * See [TransformResultEvent].
   */
  @Synchronized
  fun removeTransformResultEvent(transformResultEvent: TransformResultEvent) {
    transformResultEvents.remove(transformResultEvent)
  }

  /**
   * Check for whether this session has had user acceptance (either full or partial)
   */
  @Synchronized
  fun hasAnyAcceptance(): Boolean =
    transformResultEvents.any { evt -> evt is TransformResultEvent.AcceptPart || evt is TransformResultEvent.AcceptAll }

  /**
   * Returns the result of the most recent Display event, or null if nothing has been displayed.
   */
  @Synchronized
  fun displayedResult(): TransformResult? =
    transformResultEvents.findLast { it is TransformResultEvent.Display }?.transformResult

  /**
   * Cumulative list of events observed during the course of this session.
   */
  private val transformResultEvents: MutableList<TransformResultEvent> = mutableListOf()

  @Synchronized
  fun buildReport(): TransformSessionReport = TransformSessionReportImpl(transformResultEvents)

  private class TransformSessionReportImpl(
    eventsList: List<TransformResultEvent>
  ) : TransformSessionReport {
    // Events are sorted by their natural ordering first, so each result's group keeps that order.
    override val events: Map<TransformResult, List<TransformResultEvent>> =
      eventsList.
        sorted().
        groupBy { it.transformResult }
  }

  val isEmpty: Boolean @Synchronized get() = history.isEmpty()
  val isNotEmpty: Boolean @Synchronized get() = history.isNotEmpty()

  val size: Int @Synchronized get() = history.size
  @Synchronized
  fun appendFromCurrentPosition(entry: Entry) {
    // Entries ahead of the new position are discarded; for example, with three entries at position
    // 0, appending sets position 1, clears indices 1 and 2, then adds the entry at index 1.
    _position += 1
    if (_position < history.size) {
      history.subList(_position, history.size).clear()
      versionNumbers.subList(_position, versionNumbers.size).clear()
    }
    history.add(entry)
    // The first entry is version 1. A regenerated result keeps the previous entry's major and
    // bumps the minor, otherwise the major is bumped and the minor reset, so 1 → regenerate 1.1 →
    // new query 2.
    if (_position <= 0) versionNumbers.add(1 to 0) else {
      val entryVersion = when {
        entry.transformResult.regenerationCount > 0 -> versionNumbers[_position - 1].let { (majorVersion, minorVersion) ->
          majorVersion to minorVersion + 1
        }
        else -> versionNumbers[_position - 1].first + 1 to 0
      }
      versionNumbers.add(entryVersion)
    }
    updateListeners(UpdateListener.UpdateType.CONTENTS_CHANGED)
  }

  @Synchronized fun hasNext() = _position < history.size-1
  @Synchronized fun hasPrevious() = _position > 0
  /**
   * At either end of the history these are no-ops rather than errors.
   */
  @Synchronized fun moveForward() = if (hasNext()) setPosition(_position+1) else { }
  @Synchronized fun moveBack() = if (hasPrevious()) setPosition(_position-1) else { }
  /**
   * Unlike position, this is not guarded for an empty session and fails with the list's index
   * error at -1.
   */
  val currentEntry: Entry @Synchronized get() = history[_position]

  val indices: IntRange @Synchronized get() = history.indices

  @Synchronized
  fun getIndexedDisplayQuery(index: Int, maxLength: Int? = null): String {
    val version = versionNumbers[index]
    // A zero minor shows only the major, so (2,0) renders as "2" and (2,1) as "2.1".
    val versionText = if (version.second > 0) "${version.first}.${version.second}" else version.first.toString()
    return SmlBundle.message(
      "sml.studiobot.diff.random.access",
      versionText,
      history[index].getDisplayQuery(maxLength)
    )
  }

  @Synchronized
  fun getCurrentIndexedDisplayQuery(maxLength: Int? = null): String {
    // Same formatting as getIndexedDisplayQuery, but for the current position and under the
    // history title message.
    val version = versionNumbers[_position]
    val versionText = if (version.second > 0) "${version.first}.${version.second}" else version.first.toString()
    return SmlBundle.message(
      "sml.studiobot.diff.history.title",
      versionText,
      history[_position].getDisplayQuery(maxLength)
    )
  }
}
