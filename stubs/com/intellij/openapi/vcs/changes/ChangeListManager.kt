// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ChangeListManager: the project's VCS
// (git, run as the `git` command) tells which files it ignores.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.TimeUnit

class ChangeListManager private constructor(private val project: Project) {
  /** Whether git ignores [file] (`git check-ignore`); false outside a repository or without git. */
  fun isIgnoredFile(file: VirtualFile): Boolean {
    val target = File(file.path)
    val dir = (if (target.isDirectory) target else target.parentFile)?.takeIf { it.isDirectory } ?: return false
    return runCatching {
        val process = ProcessBuilder("git", "check-ignore", "-q", target.path).directory(dir).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0
      }
      .getOrDefault(false)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ChangeListManager = ChangeListManager(project)
  }
}
