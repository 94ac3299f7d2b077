package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

/**
 * Tells which files the agent may not see: files outside the project, files an `.aiexclude` file
 * names, and files a `.gitignore` names (both in gitignore syntax, read from the file's folder up
 * to the project folder).
 */
@Service(Service.Level.PROJECT)
class AiExcludeService(private val project: Project) {
  enum class ExclusionStatus { ALLOWED, NOT_IN_PROJECT_OR_VCS, EXCLUDED_BY_AIEXCLUDE, EXCLUDED_BY_GITIGNORE }

  fun getExclusionStatus(file: VirtualFile): ExclusionStatus = getExclusionStatus(Path.of(file.path), file.isDirectory)

  fun isFileExcluded(path: Path): Boolean = getExclusionStatus(path, Files.isDirectory(path)) != ExclusionStatus.ALLOWED

  fun isFileExcluded(file: VirtualFile): Boolean = getExclusionStatus(file) != ExclusionStatus.ALLOWED

  fun getExclusionStatus(path: Path, isDirectory: Boolean = Files.isDirectory(path)): ExclusionStatus {
    val root = project.basePath?.let { Path.of(it).toAbsolutePath().normalize() } ?: return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    val file = path.toAbsolutePath().normalize()
    if (!file.startsWith(root)) return ExclusionStatus.NOT_IN_PROJECT_OR_VCS
    if (matches(root, file, isDirectory, ".aiexclude")) return ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
    if (matches(root, file, isDirectory, ".gitignore")) return ExclusionStatus.EXCLUDED_BY_GITIGNORE
    return ExclusionStatus.ALLOWED
  }

  /** Whether an ignore file named [fileName] in a folder from [root] down to [file] excludes it. */
  private fun matches(root: Path, file: Path, isDirectory: Boolean, fileName: String): Boolean {
    var dir: Path? = file.parent
    while (dir != null && dir.startsWith(root)) {
      val rules = dir.resolve(fileName)
      if (Files.isRegularFile(rules)) {
        var excluded = false
        for (raw in Files.readAllLines(rules)) {
          val line = raw.trim()
          if (line.isEmpty() || line.startsWith("#")) continue
          val negated = line.startsWith("!")
          val pattern = line.removePrefix("!")
          if (ignoreMatches(pattern, dir.relativize(file).toString().replace('\\', '/'), isDirectory)) excluded = !negated
        }
        if (excluded) return true
      }
      dir = dir.parent
    }
    return false
  }

  companion object {
    fun getInstance(project: Project): AiExcludeService = project.getService(AiExcludeService::class.java)

    /** Whether the gitignore [pattern] matches [relativePath] or one of its parent folders. */
    internal fun ignoreMatches(pattern: String, relativePath: String, isDirectory: Boolean): Boolean {
      val dirOnly = pattern.endsWith("/")
      val body = pattern.trim('/')
      if (body.isEmpty()) return false
      val anchored = pattern.startsWith("/") || body.contains('/')
      val regex =
        Regex(
          (if (anchored) "" else "(.*/)?") +
            Regex.escape(body).replace("**", "\u0000").replace("*", "\\E[^/]*\\Q").replace("?", "\\E[^/]\\Q").replace("\u0000", "\\E.*\\Q")
        )
      val parts = relativePath.split('/')
      // A pattern naming a folder excludes everything below it.
      return (1..parts.size).any { n ->
        val prefix = parts.take(n).joinToString("/")
        val isDir = n < parts.size || isDirectory
        (!dirOnly || isDir) && regex.matches(prefix)
      }
    }
  }
}

/** Whether a file with this status is kept from the agent. */
fun AiExcludeService.ExclusionStatus.isBlocked(permissionChecker: PermissionChecker): Boolean =
  this != AiExcludeService.ExclusionStatus.ALLOWED
