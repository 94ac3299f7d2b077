package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.utils.ProjectRelativePathCalculator
import com.intellij.openapi.vfs.VirtualFile

/** One way of matching a find_files query to a file; null means no opinion. */
sealed interface FileMatchingStrategy {
  fun matches(file: VirtualFile): Boolean?

  /** A query without wildcards: it must occur in the file's path, ignoring case. */
  class LiteralMatchingStrategy(private val query: String, private val normalized: String) : FileMatchingStrategy {
    override fun matches(file: VirtualFile): Boolean =
      file.path.contains(normalized, ignoreCase = true) || file.path.contains(query, ignoreCase = true)
  }

  /** The text before the first wildcard must occur in the path, else the file does not match. */
  class LiteralPrefixRequiredStrategy(private val prefix: String) : FileMatchingStrategy {
    override fun matches(file: VirtualFile): Boolean? = if (file.path.contains(prefix.substringAfterLast('/'), ignoreCase = true)) null else false
  }

  /** A glob without slashes matches the file name. */
  class NoSlashGlobStrategy(private val regex: Regex) : FileMatchingStrategy {
    override fun matches(file: VirtualFile): Boolean? = if (regex.matches(file.name)) true else null
  }

  /** Otherwise the glob must match the project-relative path or the absolute path. */
  class FallbackGlobStrategy(private val regex: Regex, private val calculator: ProjectRelativePathCalculator) : FileMatchingStrategy {
    override fun matches(file: VirtualFile): Boolean = regex.matches(calculator.getRelativePath(file)) || regex.matches(file.path)
  }
}
