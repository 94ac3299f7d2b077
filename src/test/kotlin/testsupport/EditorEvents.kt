package testsupport

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opens [file] in the editor, lets [select] set its selection (on the event thread), and returns the event of the
 * editor's context menu there: the project, the editor and the file.
 */
fun editorPopupEvent(project: Project, file: VirtualFile, select: (Editor) -> Unit = {}): AnActionEvent {
  lateinit var editor: Editor
  SwingUtilities.invokeAndWait {
    FileEditorManager.getInstance(project).openFile(file, true)
    editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    select(editor)
  }
  return AnActionEvent.createFromDataContext("EditorPopup", null, DataContext { id ->
    when (id) {
      CommonDataKeys.PROJECT.name -> project
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.VIRTUAL_FILE.name -> file
      else -> null
    }
  })
}

/** Selects line [line] (0-based) of the editor, without its line break. */
fun Editor.selectLine(line: Int) = selectionModel.setSelection(document.getLineStartOffset(line), document.getLineEndOffset(line))

/** Waits up to 30 s until [condition], read on the event thread, holds. */
fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
  withTimeoutOrNull(30_000) {
    while (true) {
      var done = false
      SwingUtilities.invokeAndWait { done = condition() }
      if (done) break
      delay(20)
    }
  } ?: error("Timed out waiting for $what")
}
