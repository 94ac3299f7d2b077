package com.android.studio.ml.aiexclude

import com.google.studiobot.agentsdk.permissions.ExcludeFile
import com.google.studiobot.agentsdk.permissions.ExcludeFileName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/** A pattern of an exclude file (gitignore syntax), relative to the folder [baseDir] of its file. */
data class ExcludePattern(val baseDir: String, val pattern: String, val negated: Boolean)

/** Reads exclude files (`.aiexclude`, `.gitignore`): which apply to a file, and their patterns. */
object ExcludeFileParser {
  /**
   * The exclude files in the folders from [file]'s own up to the project folder [projectBasePath] (or the
   * file system root when the file is outside it), with their distance from the file.
   */
  fun getExcludeFilesFor(file: VirtualFile, project: Project, projectBasePath: String?): List<ExcludeFile> {
    val result = mutableListOf<ExcludeFile>()
    var dir: VirtualFile? = if (file.isDirectory) file else file.parent
    var distance = 0
    while (dir != null) {
      for (name in ExcludeFileName.entries) {
        dir.findChild(name.fileName)?.takeIf { !it.isDirectory }?.let { result += ExcludeFile(it, name, distance) }
      }
      if (projectBasePath != null && dir.path == projectBasePath) break
      dir = dir.parent
      distance++
    }
    return result
  }

  /** The patterns of [excludeFile], from its unsaved text when it is open: blank lines and `#` comments skipped. */
  fun collectPatternsFor(excludeFile: VirtualFile, project: Project): List<ExcludePattern> {
    val text = FileDocumentManager.getInstance().getCachedDocument(excludeFile)?.text ?: VfsUtil.loadText(excludeFile)
    val baseDir = excludeFile.parent?.path ?: return emptyList()
    return text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
      ExcludePattern(baseDir, line.removePrefix("!"), line.startsWith("!"))
    }
  }
}
