package com.android.studio.ml.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/** This file's path relative to the project folder, or its full path when it is outside the project. */
fun VirtualFile.projectRelativePath(project: Project): String =
  project.guessProjectDir()?.let { VfsUtilCore.getRelativePath(this, it) } ?: path
