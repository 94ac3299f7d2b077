/*
 * Opens a TrajectoryVirtualFile as an editor tab whose TrajectoryPanel gets a controller id of its
 * own, "TAB_" plus the conversation id (conversation "c1" gives "TAB_c1"). This keeps a tab's
 * controller apart from the tool window's, whose panel defaults to "TOOL_WINDOW". The editor is
 * the panel's parent disposable, so disposing the editor disposes the controller and cancels its
 * scope.
 */
package com.google.studiobot.container.trajectory

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

/** A conversation's editor tab: the trajectory UI of its [TrajectoryVirtualFile], with a controller of its own. */
class TrajectoryFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is TrajectoryVirtualFile

  /**
   * The cast holds because the platform creates editors only for files that `accept` admitted.
   */
  override fun createEditor(project: Project, file: VirtualFile): FileEditor = TrajectoryFileEditor(project, file as TrajectoryVirtualFile)

  override fun getEditorTypeId(): String = "trajectory-editor"

  /**
   * Hides the default editor, so only the trajectory UI shows for these files.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}

class TrajectoryFileEditor(project: Project, override val file: TrajectoryVirtualFile) : UserDataHolderBase(), FileEditor {
  val panel = TrajectoryPanel(project, this, controllerId = "TAB_${file.conversationId}", conversationId = file.conversationId)
  override val component: JComponent get() = panel
  override val preferredFocusedComponent: JComponent get() = panel
  override val name: String get() = "Agent"
  /**
   * The tab is always valid and never reports unsaved changes.
   */
  override val isValid: Boolean get() = true
  override val isModified: Boolean get() = false

  override fun dispose() {}
}
