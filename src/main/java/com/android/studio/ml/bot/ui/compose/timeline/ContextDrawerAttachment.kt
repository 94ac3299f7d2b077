package com.android.studio.ml.bot.ui.compose.timeline

import com.google.studiobot.ui.querybox.TerminalReference
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.project.guessProjectDir
import java.nio.file.Path
import java.nio.file.Paths

/** An attachment the user keeps in the context drawer; its [id] is what the drawer stores. */
sealed interface ContextDrawerAttachment : Attachment

/** A file of this machine in the context drawer. */
data class LocalFileAttachment(
  val path: Path,
  val displayPath: String,
  val moduleName: String?,
  val isUserAdded: Boolean,
) : ContextDrawerAttachment {
  override val id: String get() = path.toString()
}

/** This file as a context-drawer entry, shown by its project-relative path. */
fun VirtualFile.toContextDrawerAttachment(project: Project?, moduleName: String?, isUserAdded: Boolean): ContextDrawerAttachment {
  val root = project?.guessProjectDir()
  val displayPath = root?.let { VfsUtilCore.getRelativePath(this, it) } ?: path
  val nioPath = runCatching { toNioPath() }.getOrElse { Paths.get(path) }
  return LocalFileAttachment(nioPath, displayPath, moduleName, isUserAdded)
}

@JvmName("fileToContextDrawerAttachment")
fun toContextDrawerAttachment(file: VirtualFile, project: Project?, moduleName: String?, isUserAdded: Boolean): ContextDrawerAttachment =
  file.toContextDrawerAttachment(project, moduleName, isUserAdded)

fun TerminalReference.toContextDrawerAttachment(): ContextDrawerAttachment = Attachment.Terminal(id, isActive)

@JvmName("terminalToContextDrawerAttachment")
fun toContextDrawerAttachment(reference: TerminalReference): ContextDrawerAttachment = reference.toContextDrawerAttachment()
