/*
 * Opens in editors the .aiexclude files that the exclude service reports as blocking a file; other
 * kinds of exclude file are left out.
 */
package com.android.studio.ml.aiexclude

import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.ExcludeFileName
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** Opens the `.aiexclude` files that exclude [file], from its folder up to the project's. */
class ShowBlockingAiExcludeFilesAction(
  private val project: Project,
  private val coroutineScope: CoroutineScope,
  private val file: VirtualFile,
) : DumbAwareAction("Show Blocking .aiexclude Files") {
  override fun actionPerformed(e: AnActionEvent) {
    // A path that no longer resolves to a file in the local file system is skipped.
    for (path in blockingFiles()) {
      LocalFileSystem.getInstance().findFileByPath(path.toString())?.let { FileEditorManager.getInstance(project).openFile(it, true) }
    }
  }

  /**
   * Filtered by exclude-file kind, then turned into paths that actionPerformed looks up again.
   */
  private fun blockingFiles(): List<Path> =
    AiExcludeService.getInstance(project).getBlockingFiles(file).filter { it.fileName == ExcludeFileName.AIEXCLUDE }.map { Path.of(it.virtualFile.path) }
}
