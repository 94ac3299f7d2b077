// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.impl.status.EditorBasedWidget: a status-bar widget
// that follows the selected editor.
package com.intellij.openapi.wm.impl.status

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget

abstract class EditorBasedWidget protected constructor(protected val project: Project) : StatusBarWidget, FileEditorManagerListener {
  @JvmField protected var myStatusBar: StatusBar? = null

  protected val statusBar: StatusBar? get() = myStatusBar

  /** The widget's connection to the project's message bus, closed with the widget. */
  @JvmField protected val myConnection: com.intellij.util.messages.MessageBusConnection = project.messageBus.connect(this)

  protected val selectedFile: VirtualFile? get() = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()

  protected fun getEditor(): Editor? = FileEditorManager.getInstance(project).selectedTextEditor

  override fun install(statusBar: StatusBar) {
    myStatusBar = statusBar
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    myStatusBar?.updateWidget(ID())
  }

  override fun dispose() {
    myStatusBar = null
  }
}
