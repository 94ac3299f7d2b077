/*
 * Walks the IDE's local history for a project and reports three kinds of context to a collector:
 * named activities that look like refactorings or VCS operations, external changes to project
 * files, and per-file edits given as a baseline text and the current text. scanHistory visits
 * change sets with a ChangeVisitor and stops at lastProcessedId, at a count limit or at an age
 * limit. It returns the first change set id it saw, so the caller can pass it back on the next
 * scan. Change sets whose activity provider is "com.android.studio.ml.GeminiAction" are not
 * reported, and they mark their paths as finished. Paths are filtered by
 * shouldIncludePathInContext and by project content membership.
 */
package com.android.studio.ml.bot.context

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.history.ActivityId
import com.intellij.history.core.Content
import com.intellij.history.core.changes.ChangeSet
import com.intellij.history.core.changes.ChangeVisitor
import com.intellij.history.core.changes.ContentChange
import com.intellij.history.integration.IdeaGateway
import com.intellij.history.integration.LocalHistoryImpl
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.io.File
import java.nio.file.Path
import java.util.Locale

@Service(Service.Level.PROJECT)
@StabilityInferred(parameters = 0)
class LocalHistoryScannerImpl : LocalHistoryScanner {

  companion object {
    // Safety limits for scanning the local history
    private const val MAX_CHANGESETS = 200
    /**
     * Caps the number of addFileEdit calls; files whose text is unchanged do not count toward it.
     */
    private const val MAX_FILE_EDITS = 30
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, compared with the scan start time minus each change
     * set's timestamp.
     */
    private const val MAX_TIME_MS = 24 * 60 * 60 * 1000L // 24 hours
    /**
     * 500 * 1024 = 512,000 bytes; a file whose length is at or above this is not diffed.
     */
    private const val MAX_FILE_SIZE_BYTES = 500 * 1024 // 500 KB
    /**
     * Once the set is full, further self or external paths are no longer recorded, so older edits
     * to those paths can still become file-edit candidates.
     */
    private const val MAX_FINISHED_PATHS = 30
  }

  // Prefix blacklist for IDE internal paths (calculated once)
  private val internalPathPrefixes =
    listOfNotNull(
        PathManager.getSystemDir(),
        PathManager.getConfigDir(),
        PathManager.getLogDir(),
        PathManager.getPluginsDir())
      .map { FileUtil.toSystemIndependentName(it.toString()) }

  @RequiresReadLock
  override fun scanHistory(
      project: Project,
      lastProcessedId: Long,
      collector: LocalHistoryScanner.HistoryCollector
  ): Long {
    // Without a history facade the scan makes no collector calls and returns -1.
    val gateway = LocalHistoryImpl.getInstanceImpl().facade ?: return -1
    val ideaGateway = IdeaGateway.getInstance()
    val projectFileIndex = ProjectFileIndex.getInstance(project)

    var latestIdResult = -1L
    var changeSetsProcessed = 0
    val now = System.currentTimeMillis()

    val fileEditCandidates = mutableMapOf<String, Pair<Content, Long>>()
    val interestingEvents = mutableListOf<Pair<String, Long>>()
    val finishedPaths = mutableSetOf<String>()

    gateway.accept(object : ChangeVisitor() {
      override fun begin(changeSet: ChangeSet) {
        // The id is recorded before the lastProcessedId check, so a scan with nothing new returns
        // the same id, e.g. lastProcessedId 50 and a first change set 50 gives 50.
        if (latestIdResult == -1L) {
          latestIdResult = changeSet.id
        }

        // Stopping at the first id at or below lastProcessedId assumes the visitor goes from
        // newest to oldest.
        if (changeSet.id <= lastProcessedId) {
          stop()
          return
        }

        changeSetsProcessed++
        if (changeSetsProcessed > MAX_CHANGESETS || now - changeSet.timestamp > MAX_TIME_MS) {
          stop()
          return
        }

        val id = changeSet.activityId
        var isSelf = false
        if (id is ActivityId) {
          if (id.providerId == "com.android.studio.ml.GeminiAction") {
            isSelf = true
          }
        }

        // 1. Activity Log for "Interesting" events
        if (!isSelf) {
          val name = changeSet.name
          val label = changeSet.label
          if (name != null || label != null) {
            // The name is preferred over the label when both are set.
            val event = name ?: label
            if (event != null && isInterestingEvent(event)) {
              interestingEvents.add(Pair(event, changeSet.timestamp))
            }
          }
        }

        // 2. Identify changed files for external edits and file deltas
        for (c in changeSet.getChanges()) {
          if (c is ContentChange) {
            val path = c.path

            // A finished path ignores all older content changes for it.
            if (finishedPaths.contains(path)) continue

            if (isSelf) {
              if (finishedPaths.size < MAX_FINISHED_PATHS) {
                finishedPaths.add(path)
              }
              continue
            }

            // Skip IDE-internal and excluded paths
            if (!shouldIncludePathInContext(project, path)) continue

            // The lookup falls back from the history gateway to the local file system, and paths
            // resolving to neither are skipped.
            val vFile = ideaGateway.findVirtualFile(path) ?: LocalFileSystem.getInstance().findFileByIoFile(File(path)) ?: continue
            if (!projectFileIndex.isInContent(vFile)) continue

            // External changes are recognised only by a case-insensitive "external change" in the
            // change set name.
            val isExternal = changeSet.name?.lowercase(Locale.ROOT)?.contains("external change") ?: false
            if (isExternal) {
              collector.addExternalChange(path, vFile, changeSet.timestamp)
              if (finishedPaths.size < MAX_FINISHED_PATHS) {
                finishedPaths.add(path)
              }
            } else {
              // Candidate for File Edit
              val oldContent = c.oldContent
              if (oldContent != null && oldContent.isAvailable) {
                // Keep the oldest content, but the timestamp of the most recent change to the file
                val latestTs = fileEditCandidates[path]?.second ?: changeSet.timestamp
                fileEditCandidates[path] = Pair(oldContent, latestTs)
              }
            }
          }
        }
      }
    })

    // Add collected events
    for (event in interestingEvents) {
      collector.addEvent(event.first, event.second)
    }

    // Process file edits with Baseline vs Current diff logic
    var editsCount = 0
    for ((path, pair) in fileEditCandidates) {
      val oldContent = pair.first
      val baselineTimestamp = pair.second
      // Unreadable history content becomes an empty baseline.
      val content = oldContent.getString(ideaGateway.createTransientRootEntryForPath(path, false), ideaGateway) ?: ""

      val vFile = ideaGateway.findVirtualFile(path) ?: LocalFileSystem.getInstance().findFileByIoFile(File(path)) ?: continue
      if (vFile.length >= MAX_FILE_SIZE_BYTES) continue

      // A load failure yields null and the file is skipped.
      val currentText = try {
        LoadTextUtil.loadText(vFile).toString()
      } catch (e: Exception) {
        null
      }
      
      if (currentText != null && currentText != content) {
        collector.addFileEdit(path, vFile, content, currentText, baselineTimestamp)
        editsCount++
        if (editsCount >= MAX_FILE_EDITS) break
      }
    }

    return latestIdResult
  }

  /**
   * Uses the same provider id test that scanHistory applies inline.
   */
  override fun isGeminiActivityId(activityId: Any): Boolean {
    if (activityId is ActivityId) {
      return activityId.providerId == "com.android.studio.ml.GeminiAction"
    }
    return false
  }

  /**
   * The substring tests expect forward-slash paths, e.g. "/p/app/build/A.kt" is excluded; the
   * internal prefixes are normalised the same way before comparison.
   */
  internal fun shouldIncludePathInContext(project: Project, path: String): Boolean {
    // Ignore internal IDE/Gradle/build folders
    if (path.contains("/.idea/") || path.contains("/.gradle/") || path.contains("/build/")) return false

    if (path.endsWith(".iml")) return false
    if (internalPathPrefixes.any { path.startsWith(it) }) return false

    return !AiExcludeService.getInstance(project).isFileExcluded(Path.of(path))
  }

  /**
   * Refactor and VCS keywords are tested first, so "Paste and move" returns true despite "paste";
   * every other name, build, test and run ones included, returns false.
   */
  internal fun isInterestingEvent(name: String): Boolean {
    val nameLower = name.lowercase(Locale.ROOT)
    val isRefactor = nameLower.contains("refactor") || nameLower.contains("renam") || nameLower.contains("move")
    val isVcs = nameLower.contains("pull") || nameLower.contains("merge") || nameLower.contains("commit") || nameLower.contains("cherry-pick") || nameLower.contains("rebase")
    if (isRefactor || isVcs) return true

    val isNoise = nameLower.contains("typing") || nameLower.contains("paste") || nameLower.contains("external change")
    if (isNoise) return false
    
    // Build, test and run events are currently not included
    val isBuildRun = nameLower.contains("build") || nameLower.contains("test") || nameLower.contains("run")
    if (isBuildRun) return false
    
    return false
  }
}
