package com.android.studio.ml.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/** The file at [path]: absolute, or relative to [project]'s folder. */
fun findVirtualFile(path: String, project: Project): VirtualFile? =
  LocalFileSystem.getInstance().findFileByPath(path)?.takeIf { java.io.File(path).isAbsolute }
    ?: project.guessProjectDir()?.findFileByRelativePath(path.removePrefix("/"))
