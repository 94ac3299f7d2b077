package com.google.studiobot.controller

import com.google.studiobot.datamodel.data.Blob
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files

/** Opens [blob]'s image in an editor of the open project, from a temporary file with [extension]. */
fun openImagePreview(blob: Blob, extension: String) {
  val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return
  val path = Files.createTempFile("studiobot-image-", ".$extension")
  Files.write(path, blob.data)
  path.toFile().deleteOnExit()
  val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: return
  FileEditorManager.getInstance(project).openFile(file, true)
}
