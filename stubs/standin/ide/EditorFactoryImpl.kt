// The stand-in IDE's EditorFactory: makes and keeps EditorImpl instances.
package standin.ide

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class EditorFactoryImpl : EditorFactory() {
  private val editors = CopyOnWriteArrayList<Editor>()

  override fun createDocument(text: CharSequence): Document = DocumentImpl(text)

  override fun createEditor(document: Document): Editor = createEditor(document, null)

  override fun createEditor(document: Document, project: Project?): Editor = createEditor(document, project, null, false)

  override fun createEditor(document: Document, project: Project?, file: VirtualFile?, isViewer: Boolean): Editor =
    EditorImpl(document, project, file, isViewer).also { editors.add(it) }

  override fun createViewer(document: Document): Editor = createViewer(document, null)

  override fun createViewer(document: Document, project: Project?): Editor = createEditor(document, project, null, true)

  override fun releaseEditor(editor: Editor) {
    editors.remove(editor)
    (editor as? EditorImpl)?.release()
  }

  override val allEditors: Array<Editor> get() = editors.toTypedArray()
}
