package com.google.studiobot.agentsdk.permissions

import com.intellij.openapi.vfs.VirtualFile

/** The kinds of exclude files, by their file name. */
enum class ExcludeFileName(val fileName: String) {
  AIEXCLUDE(".aiexclude"),
  GITIGNORE(".gitignore"),
}

/** An exclude file that applies to a file, [distance] folders above it (0: in the file's own folder). */
data class ExcludeFile(val virtualFile: VirtualFile, val fileName: ExcludeFileName, val distance: Int)

/** Whether this is an `.aiexclude` file. */
val VirtualFile.isAiExcludeFile: Boolean
  get() = !isDirectory && name == ExcludeFileName.AIEXCLUDE.fileName
