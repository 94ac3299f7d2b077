// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl: one editor per
// open file (a registered FileEditorProvider's, else a text editor), in one editor window; opening or selecting one is published on FileEditorManagerListener.FILE_EDITOR_MANAGER
// (the stand-in IDE's window shows the selected one).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

class FileEditorManagerImpl(private val project: Project) : FileEditorManagerEx(), com.intellij.openapi.Disposable {
  private val open = CopyOnWriteArrayList<FileEditor>()
  @Volatile private var selected: FileEditor? = null
  private val window = EditorWindow(this)
  private val history = CopyOnWriteArrayList<VirtualFile>()

  /** The files selected in editors, most recent first, with their window. */
  val selectionHistory: List<Pair<VirtualFile, EditorWindow>> get() = history.map { it to window }

  override val focusedEditor: FileEditor? get() = selected
  /**
   * This one window is the only one there ever is here, while the platform's manager keeps a
   * window for each split.
   */
  override val currentWindow: EditorWindow get() = window
  override val windows: Array<EditorWindow> get() = arrayOf(window)

  /**
   * The window argument is ignored here, unlike the platform, which opens the file in that window.
   */
  override fun openFile(file: VirtualFile, window: EditorWindow?, options: FileEditorOpenOptions): List<FileEditor> =
    openFile(file, options.requestFocus).toList()

  /**
   * focusEditor is ignored: the editor is always selected and keyboard focus is never requested,
   * where the platform moves focus into it when the flag is true; at most one editor comes back,
   * where the platform gives one per accepting provider.
   */
  override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val editor = open.firstOrNull { it.file == file } ?: run {
      val provider = FileEditorProvider.EP_NAME.extensionList.firstOrNull { it.accept(project, file) }
      val made = provider?.createEditor(project, file) ?: run {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
        TextEditorImpl(file, EditorFactory.getInstance().createEditor(document, project, file, false))
      }
      open += made
      project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
      made
    }
    select(editor)
    return arrayOf(editor)
  }

  private fun select(editor: FileEditor) {
    val old = selected
    if (old === editor) return
    selected = editor
    history.remove(editor.file!!)
    history.add(0, editor.file!!)
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
      .selectionChanged(FileEditorManagerEvent(this, old?.file, old, editor.file, editor))
  }

  override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val editor = (openFile(descriptor.file, focusEditor).firstOrNull() as? TextEditor)?.editor ?: return null
    val offset = when {
      descriptor.offset >= 0 -> descriptor.offset
      descriptor.line >= 0 -> editor.logicalPositionToOffset(LogicalPosition(descriptor.line, maxOf(descriptor.column, 0)))
      else -> -1
    }
    if (offset >= 0) {
      editor.caretModel.moveToOffset(offset)
      editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
    }
    return editor
  }

  override fun closeFile(file: VirtualFile) {
    val editor = open.firstOrNull { it.file == file } ?: return
    open -= editor
    history.remove(file)
    Disposer.dispose(editor)
    if (selected === editor) {
      selected = null
      open.lastOrNull()?.let { select(it) }
    }
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
  }

  /** The project closes: so do its editors. */
  override fun dispose() {
    open.toList().forEach { Disposer.dispose(it) }
    open.clear()
    selected = null
  }

  override fun isFileOpen(file: VirtualFile): Boolean = open.any { it.file == file }

  /** Editors are restored at once in the stand-in, so there is nothing to wait for. */
  suspend fun waitInitialization() {}

  override val selectedTextEditor: Editor? get() = (selected as? TextEditor)?.editor
  override val selectedEditor: FileEditor? get() = selected
  override val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected?.file).toTypedArray()
  override val openFiles: Array<VirtualFile> get() = open.mapNotNull { it.file }.toTypedArray()
  override val allEditors: Array<FileEditor> get() = open.toTypedArray()

  override fun getSelectedEditor(file: VirtualFile): FileEditor? = open.firstOrNull { it.file == file }
}

class TextEditorImpl(override val file: VirtualFile, override val editor: Editor) : UserDataHolderBase(), TextEditor {
  override val component: JComponent get() = editor.component
  override val preferredFocusedComponent: JComponent get() = editor.contentComponent
  override val name: String get() = "Text"
  override val isValid: Boolean get() = file.isValid
  override val isModified: Boolean get() = FileDocumentManager.getInstance().isDocumentUnsaved(editor.document)

  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}
