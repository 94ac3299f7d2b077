// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.impl.VcsProjectLog: the log of the
// project's git repository (its folder has `.git`), none for other projects.
package com.intellij.vcs.log.impl

import com.intellij.openapi.project.Project
import com.intellij.vcs.log.data.CommitDetailsGetter
import com.intellij.vcs.log.data.VcsLogData
import com.intellij.vcs.log.data.VcsLogStorage
import java.io.File

object VcsProjectLog {
  /** The project's log manager once the log is read, or null when the project has no repository. */
  suspend fun awaitLogIsReady(project: Project): VcsLogManager? {
    val root = project.basePath?.let(::File)?.takeIf { File(it, ".git").exists() } ?: return null
    return VcsLogManager(VcsLogData(VcsLogStorage(root), CommitDetailsGetter()))
  }
}
