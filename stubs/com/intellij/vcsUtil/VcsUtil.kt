// Stand-in for the IntelliJ Platform's com.intellij.vcsUtil.VcsUtil: the VCS of the stand-in IDE is git, whose
// repositories are the folders holding a `.git`.
package com.intellij.vcsUtil

import com.intellij.openapi.project.Project
import java.io.File

object VcsUtil {
  /** Whether [path] lies in a git repository (a folder at or above it holds `.git`). */
  @JvmStatic
  fun isFileUnderVcs(project: Project, path: String): Boolean =
    generateSequence(File(path).absoluteFile) { it.parentFile }.any { File(it, ".git").exists() }
}
