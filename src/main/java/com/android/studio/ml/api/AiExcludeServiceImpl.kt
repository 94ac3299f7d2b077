/*
 * Decides whether a file path may be used by AI features by checking project and VCS membership
 * and matching the path against exclude files found for it. Each status query resolves the path to
 * its nearest existing virtual file and runs the checks inside a read action. It computes the
 * blocking exclude files and keeps them per path in a bounded Caffeine cache. Listeners registered
 * in the init block clear that cache when files change. Every result other than ALLOWED is logged
 * to metrics.
 */
package com.android.studio.ml.api

import com.android.studio.ml.AiExcludeEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.aiexclude.ExcludeFileParser
import com.android.studio.ml.aiexclude.PathPatternMatcher
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.google.studiobot.agentsdk.permissions.ExcludeFile
import com.google.studiobot.agentsdk.permissions.ExcludeFileName
import com.google.studiobot.agentsdk.permissions.isAiExcludeFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.ArchiveFileSystem
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.vcsUtil.VcsUtil
import java.nio.file.Path

@Service(Service.Level.PROJECT)
class AiExcludeServiceImpl(
  private val project: Project,
  @Suppress("MemberVisibilityCanBePrivate") val projectBasePath: String?,
) : AiExcludeService, Disposable {

  /**
   * Takes the base path from the project; the two-argument form lets another base path be
   * supplied.
   */
  constructor(project: Project) : this(project, project.basePath)

  /**
   * Holds the blocking exclude files per requested path, not the status. With at most 100 entries,
   * older ones can be evicted and recomputed.
   */
  private val exclusionStatusCache: Cache<Path, List<ExcludeFile>> =
    Caffeine.newBuilder().maximumSize(100).build()

  init {
    // connect(this) ends the subscription when this service is disposed.
    ApplicationManager.getApplication()
      .messageBus
      .connect(this)
      .subscribe(
        VirtualFileManager.VFS_CHANGES,
        object : BulkFileListener {
          override fun after(events: List<VFileEvent>) {
            for (event in events) {
              val file: VirtualFile = event.file ?: continue
              // An exclude file can change the result for any path, so the whole cache is cleared
              // rather than one entry.
              if (file.isAiExcludeFile) {
                exclusionStatusCache.invalidateAll()
                continue
              }
              // Only the entry keyed by exactly this path is dropped, and files without an NIO
              // path are skipped.
              val filePath = file.toNioPathOrNull() ?: continue
              exclusionStatusCache.invalidate(filePath)
            }
          }
        },
      )

    EditorFactory.getInstance()
      .eventMulticaster
      .addDocumentListener(
        object : DocumentListener {
          // The multicaster is application-wide, so the listener checks disposal, and edits typed
          // in an open exclude file clear the cache as VFS events do.
          override fun documentChanged(event: DocumentEvent) {
            if (project.isDisposed) return
            val file = FileDocumentManager.getInstance().getFile(event.document)
            if (file != null && file.isAiExcludeFile) {
              exclusionStatusCache.invalidateAll()
            }
          }
        },
        this,
      )
  }

  override fun dispose() {
    exclusionStatusCache.invalidateAll()
  }

  /**
   * Any status other than ALLOWED counts as excluded, NOT_IN_PROJECT_OR_VCS included.
   */
  override fun isFileExcluded(file: VirtualFile): Boolean {
    return getExclusionStatus(file) != ExclusionStatus.ALLOWED
  }

  override fun isFileExcluded(file: Path): Boolean {
    return getExclusionStatus(file) != ExclusionStatus.ALLOWED
  }

  override fun getExclusionStatus(file: Path): ExclusionStatus {
    // A path that does not exist yet is judged through its nearest existing ancestor, e.g.
    // /p/new/A.kt through /p.
    val virtualFile =
      getFirstVirtualFileAncestor(file) ?: return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    return runReadAction {
        val inProject = isFileInProject(virtualFile, project, projectBasePath)
        if (!inProject && !isPathInVcsRoot(file.toString(), project)) {
          return@runReadAction ExclusionStatus.NOT_IN_PROJECT_OR_VCS
        }
        val blockingFiles = getBlockingFiles(file, virtualFile)
        if (blockingFiles.isEmpty()) {
          return@runReadAction ExclusionStatus.ALLOWED
        }
        // A blocker named AIEXCLUDE wins over everything; other blockers still allow the file if
        // it is in the project and not ignored by the change list manager.
        val isBlockedByAi = blockingFiles.any { it.fileName == ExcludeFileName.AIEXCLUDE }
        if (isBlockedByAi) {
          return@runReadAction ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
        }

        val isIgnoredByVcs = ChangeListManager.getInstance(project).isIgnoredFile(virtualFile)
        return@runReadAction if (inProject && !isIgnoredByVcs) {
          ExclusionStatus.ALLOWED
        } else {
          ExclusionStatus.EXCLUDED_BY_GITIGNORE
        }
      }
      .also {
        // Cache hits are logged too, so repeated queries for one excluded file log repeatedly.
        if (it != ExclusionStatus.ALLOWED) {
          MetricsReporter.getInstance().logAiExcludeEvent(AiExcludeEvent())
        }
      }
  }

  override fun getExclusionStatus(file: VirtualFile): ExclusionStatus {
    // An archive entry is judged by the local path of its archive, so every entry of a jar shares
    // the jar's status.
    val path =
      when (val fileSystem = file.fileSystem) {
        is ArchiveFileSystem -> fileSystem.getLocalByEntry(file)?.toNioPathOrNull()
        else -> file.toNioPathOrNull()
      } ?: return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    return getExclusionStatus(path)
  }

  @RequiresReadLock
  override fun getBlockingFiles(file: Path): List<ExcludeFile> {
    // isFileExcluded runs the full status check first, so a file with blockers that still comes
    // out ALLOWED gets an empty list.
    if (!isFileExcluded(file)) {
      return emptyList()
    }

    val virtualFile = getFirstVirtualFileAncestor(file) ?: return emptyList()
    return getBlockingFiles(file, virtualFile)
  }

  override fun getBlockingFiles(file: VirtualFile): List<ExcludeFile> {
    // No archive mapping happens here, so a file without an NIO path gets an empty list.
    return file.toNioPathOrNull()?.let { getBlockingFiles(it) } ?: emptyList()
  }

  /**
   * Walks up the parents without a VFS refresh until a known file is found, returning null after
   * the root.
   */
  private fun getFirstVirtualFileAncestor(path: Path): VirtualFile? {
    var currentPath = path
    while (true) {
      val vf = VfsUtil.findFile(currentPath, false)
      if (vf != null) return vf
      currentPath = currentPath.parent ?: return null
    }
  }

  @RequiresReadLock
  private fun getBlockingFiles(path: Path, virtualFile: VirtualFile): List<ExcludeFile> {
    // The key is the requested path, not the ancestor, so different missing paths under one folder
    // are cached separately.
    exclusionStatusCache.getIfPresent(path)?.let {
      return it
    }

    // Exclude files are taken by ascending distance and their patterns in order, so later matches
    // override earlier ones. With patterns "build/" then "!build/keep.txt", build/keep.txt is
    // first added and then cleared, which leaves no blockers.
    val blockingFiles =
      ExcludeFileParser.getExcludeFilesFor(virtualFile, project, projectBasePath)
        .sortedBy { it.distance }
        .fold(mutableSetOf<ExcludeFile>()) { result, excludeFile ->
          ExcludeFileParser.collectPatternsFor(excludeFile.virtualFile, project).forEach { pattern
            ->
              // A matching negated pattern clears the files collected so far.
              if ((!pattern.negated || result.isNotEmpty()) && (pattern.negated || !result.contains(excludeFile))) {
                // Separators become '/' before matching, so C:\p\a.kt is matched as C:/p/a.kt.
                val separator = path.fileSystem.separator
                if (PathPatternMatcher.matches(
                    path.toString().replace(separator, "/"),
                    pattern,
                  )
                ) {
                  if (pattern.negated) result.clear() else result += excludeFile
                }
              }
            }
          result
        }
        .toList()
    exclusionStatusCache.put(path, blockingFiles)
    return blockingFiles
  }

  companion object {
    @RequiresReadLock
    fun isFileInProject(
      virtualFile: VirtualFile,
      project: Project,
      projectBasePath: String? = project.basePath,
    ): Boolean {
      // A fast prefix check: with base /p, /p/x matches but /pq/x does not. Unit test mode skips
      // it, so tests go through the index checks below.
      if (
        projectBasePath != null &&
          (virtualFile.path == projectBasePath ||
            virtualFile.path.startsWith(projectBasePath.trimEnd('/') + "/")) &&
          !ApplicationManager.getApplication().isUnitTestMode
      ) {
        return true
      }
      val fileIndex = ProjectFileIndex.getInstance(project)
      if (fileIndex.isInProject(virtualFile)) {
        return true
      }
      // allScope also covers libraries, so library files count as being in the project.
      if (GlobalSearchScope.allScope(project).contains(virtualFile)) {
        return true
      }
      // A local jar file counts if its jar root is in the project index.
      val jarRoot = JarFileSystem.getInstance().getJarRootForLocalFile(virtualFile)
      return jarRoot != null && fileIndex.isInProject(jarRoot)
    }

    @RequiresReadLock
    fun isPathInVcsRoot(path: String, project: Project): Boolean {
      return VcsUtil.isFileUnderVcs(project, path)
    }
  }
}
