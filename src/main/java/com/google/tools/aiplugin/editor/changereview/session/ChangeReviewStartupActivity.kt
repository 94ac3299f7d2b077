package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.application.backgroundWriteAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem

import java.io.IOException

/**
 * On project load, deletes `.changereview` files in the project's change review storage that are
 * not open in an editor, together with `.conversations` folders whose review file is not open.
 */
class ChangeReviewStartupActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    val manager = FileEditorManager.getInstance(project) as? FileEditorManagerImpl ?: return
    // Editors are restored during initialization; checking earlier would see reopened reviews as
    // closed and delete them.
    manager.waitInitialization()

    val changeReviewDir =
      LocalFileSystem.getInstance()
        .refreshAndFindFileByNioFile(ProjectUtil.getProjectDataPath(project, "change_review"))
        ?: return
    val fileEditorManager = FileEditorManager.getInstance(project)
    val children = changeReviewDir.children ?: return

    val filesToKeep = children.filter { it.extension == "changereview" && fileEditorManager.isFileOpen(it) }
    // Names keep the ".changereview" extension, so "x.changereview" being open keeps
    // "x.changereview.conversations".
    val fileNamesToKeep = filesToKeep.map { it.name }.toSet()
    val filesToDelete = children.filter { it.extension == "changereview" && !fileEditorManager.isFileOpen(it) }
    // Conversation folders are named after their review file plus ".conversations".
    val dirsToDelete = children.filter {
      it.isDirectory &&
        it.name.endsWith(".conversations") &&
        it.name.removeSuffix(".conversations") !in fileNamesToKeep
    }
    // This avoids taking a write action when there is nothing to delete.
    if (filesToDelete.isEmpty() && dirsToDelete.isEmpty()) return

    backgroundWriteAction {
      for (file in filesToDelete) {
        try {
          // The requestor is the write action's receiver.
          file.delete(this)
        } catch (e: IOException) {
          // Cleanup is best effort.
        }
      }
      for (dir in dirsToDelete) {
        try {
          dir.delete(this)
        } catch (e: IOException) {
          // Cleanup is best effort.
        }
      }
    }
  }
}
