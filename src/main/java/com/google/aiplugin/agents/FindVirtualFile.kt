/*
 * Exposes agent SDK file helpers as top-level and extension functions: finding a VirtualFile by
 * path, choosing an unused file name and building a project-relative path. Each one forwards its
 * arguments to the aliased SDK function.
 */
package com.google.aiplugin.agents

import com.google.studiobot.agentsdk.utils.getUniqueFile as getUniqueFileIn
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.nio.file.Path
import com.google.studiobot.agentsdk.utils.findVirtualFile as findVirtualFileIn
import com.google.studiobot.agentsdk.utils.projectRelativePath as relativePathIn

/** The file at [path] in [fileSystem]; with [shouldSyncResolve] the file system is refreshed first. */
fun findVirtualFile(
  path: String,
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  shouldSyncResolve: Boolean = false,
): VirtualFile? = findVirtualFileIn(path, fileSystem, shouldSyncResolve)

/**
 * Without this JVM name, the extension would compile to the same signature as the top-level
 * findVirtualFile; projectRelativePathOf avoids the same clash.
 */
@JvmName("findVirtualFileAt")
fun String.findVirtualFile(
  fileSystem: VirtualFileSystem = LocalFileSystem.getInstance(),
  refreshIfNeeded: Boolean = false,
): VirtualFile? = findVirtualFileIn(this, fileSystem, refreshIfNeeded)

/** A new file `baseName[N].ext` in [dir]. */
fun getUniqueFile(dir: Path, baseName: String, ext: String): Path = dir.getUniqueFileIn(baseName, ext)

/**
 * The path of file relative to project, as the SDK computes it.
 */
fun projectRelativePath(file: VirtualFile, project: Project): String = file.relativePathIn(project)

/** [projectRelativePath] of this file. */
@JvmName("projectRelativePathOf") fun VirtualFile.projectRelativePath(project: Project): String = projectRelativePath(this, project)
