package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers the files that tool calls of a response touched, under the names an answer may use for them
 * (absolute path, project-relative path, file name), so that those mentions can become links.
 */
class PathTrackerV1 {
  private val knownPaths = ConcurrentHashMap<String, Path>()

  fun recognizePaths(projectProvider: ProjectProvider, chunk: ComposeChunk) {
    if (chunk !is ComposeChunk.ToolCall<*>) return
    val project = projectProvider.project
    val candidates = chunk.args.values.filterIsInstance<String>() + chunk.fileChanges.map { it.path.toString() }
    for (candidate in candidates) {
      val file = resolveFile(project, candidate) ?: continue
      knownPaths[file.toString()] = file
      knownPaths[file.fileName.toString()] = file
      project.basePath?.let { base ->
        val root = Path.of(base)
        if (file.startsWith(root)) knownPaths[root.relativize(file).toString()] = file
      }
    }
  }

  /** The file that [mention] names: a tracked one, or a file of the project by its relative or absolute path. */
  fun resolve(project: Project?, mention: String): Path? =
    knownPaths[mention] ?: project?.let { resolveFile(it, mention) }

  private fun resolveFile(project: Project, text: String): Path? {
    if (text.isBlank() || text.length > 400 || '\n' in text) return null
    val path = runCatching { Path.of(text) }.getOrNull() ?: return null
    val file = if (path.isAbsolute) path else project.basePath?.let { Path.of(it).resolve(path) } ?: return null
    return file.normalize().takeIf { Files.isRegularFile(it) }
  }
}
