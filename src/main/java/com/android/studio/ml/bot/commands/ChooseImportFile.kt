package com.android.studio.ml.bot.commands

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Choose a file to import */
internal fun Environment.chooseImportFile(
  descriptor: FileChooserDescriptor,
  project: Project,
  desktopVirtualFile: VirtualFile?,
): VirtualFile? = FileChooser.chooseFile(descriptor, project, desktopVirtualFile)
