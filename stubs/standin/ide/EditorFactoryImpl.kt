// The stand-in IDE's EditorFactory: makes and keeps EditorImpl instances.
package standin.ide

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactoryImpl : EditorFactory() {
  private val editors = CopyOnWriteArrayList<Editor>()
  private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

  override fun addEditorFactoryListener(listener: EditorFactoryListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  override fun createEditor(document: Document): Editor = createEditor(document, null)

  override fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, null, false)

  /**
   * No thread is checked here, whereas IntelliJ asserts that editors are made and released on the
   * event dispatch thread.
   */
  override fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor =
    EditorImpl(document, project, file, isViewer).also { editor ->
      editors.add(editor)
      listeners.forEach { it.editorCreated(EditorFactoryEvent(this, editor)) }
    }

  override fun createViewer(document: Document): Editor = createViewer(document, null)

  override fun createViewer(document: Document, project: Project?): Editor = createEditor(document, project, null, true)

  override fun releaseEditor(editor: Editor) {
    if (!editors.remove(editor)) return
    listeners.forEach { it.editorReleased(EditorFactoryEvent(this, editor)) }
    (editor as? EditorImpl)?.release()
  }

  override val allEditors: Array<Editor> get() = editors.toTypedArray()
}
