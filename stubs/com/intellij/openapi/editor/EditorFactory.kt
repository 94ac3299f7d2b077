// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.EditorFactory (implemented by standin.ide.EditorFactoryImpl).
package com.intellij.openapi.editor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class EditorFactory {
  abstract fun createDocument(text: CharSequence): Document

  abstract fun createEditor(document: Document): Editor

  abstract fun createEditor(document: Document, project: Project?): Editor

  abstract fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor

  abstract fun createViewer(document: Document): Editor

  abstract fun createViewer(document: Document, project: Project?): Editor

  abstract fun releaseEditor(editor: Editor)

  abstract val allEditors: Array<Editor>

  /** Listeners of every document and editor. */
  val eventMulticaster: com.intellij.openapi.editor.event.EditorEventMulticaster = com.intellij.openapi.editor.event.EditorEventMulticaster()

  abstract fun addEditorFactoryListener(listener: com.intellij.openapi.editor.event.EditorFactoryListener, parentDisposable: com.intellij.openapi.Disposable)

  fun getEditors(document: Document): Array<Editor> = allEditors.filter { it.document == document }.toTypedArray()

  fun getEditors(document: Document, project: Project?): Array<Editor> = getEditors(document).filter { it.project == project }.toTypedArray()

  companion object {
    @JvmStatic fun getInstance(): EditorFactory = ApplicationManager.getApplication().getService(EditorFactory::class.java)
  }
}
