/*
 * Records one file change of an agent session, with its before and after texts kept in diffInfo.
 */
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** A change the agent made to one file in the session [sessionId]. */
data class FileChange(
  val sessionId: String,
  val path: Path,
  val file: VirtualFile?,
  val diffInfo: DiffInfo,
  val wasAdded: Boolean = false,
  val wasDeleted: Boolean = false,
) {
  /**
   * The getters below expose the same fields under other names.
   */
  val trajectoryId: String
    get() = sessionId

  val virtualFile: VirtualFile?
    get() = file

  val isNewFile: Boolean
    get() = wasAdded

  val isDeletion: Boolean
    get() = wasDeleted

  /**
   * Null when the file did not exist before the change.
   */
  val originalContent: String?
    get() = diffInfo.before

  val newContent: String?
    get() = diffInfo.after
}
