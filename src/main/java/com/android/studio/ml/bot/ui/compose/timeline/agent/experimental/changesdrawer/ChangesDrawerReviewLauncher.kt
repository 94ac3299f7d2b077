/*
 * Describes a pluggable review of the agent's pending changes: getInstance takes the first
 * registered extension, or null when none is registered, and callers pass each file as added,
 * modified or deleted.
 */
package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/**
 * Opens the agent's pending changes in a separate change review; registered at the extension point
 * `com.android.studio.ml.changesDrawerReviewLauncher`.
 */
interface ChangesDrawerReviewLauncher {
  fun isEnabled(): Boolean

  fun launchReview(sessionId: String, project: Project, files: List<FileToReview>)

  /** A file the review shows. */
  sealed interface FileToReview

  data class AddedFile(val virtualFile: VirtualFile) : FileToReview

  data class ModifiedFile(val virtualFile: VirtualFile, val originalContents: String) : FileToReview

  /**
   * DeletedFile may lack a backing file; its virtualFile and originalContents accessors give it
   * the same property names as ModifiedFile.
   */
  data class DeletedFile(val backingFile: VirtualFile?, val path: Path?, val originalContent: String) : FileToReview {
    val virtualFile: VirtualFile? get() = backingFile
    val originalContents: String get() = originalContent
  }

  companion object {
    private val EP_NAME = ExtensionPointName.create<ChangesDrawerReviewLauncher>("com.android.studio.ml.changesDrawerReviewLauncher")

    @JvmStatic fun getInstance(): ChangesDrawerReviewLauncher? = EP_NAME.extensionList.firstOrNull()
  }
}
