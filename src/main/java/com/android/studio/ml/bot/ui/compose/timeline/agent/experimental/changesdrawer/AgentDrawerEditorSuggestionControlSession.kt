package com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** The keep/revert controls of one file's pending changes in its editor, and which one is selected or hovered. */
class AgentDrawerEditorSuggestionControlSession : Disposable {
  private val _controls = MutableStateFlow<List<AgentDrawerSuggestionControl>>(emptyList())
  val controls: StateFlow<List<AgentDrawerSuggestionControl>> = _controls.asStateFlow()

  private val _selectedControl = MutableStateFlow<AgentDrawerSuggestionControl?>(null)
  val selectedControl: StateFlow<AgentDrawerSuggestionControl?> = _selectedControl.asStateFlow()

  private val _hoveredControl = MutableStateFlow<AgentDrawerSuggestionControl?>(null)
  val hoveredControl: StateFlow<AgentDrawerSuggestionControl?> = _hoveredControl.asStateFlow()

  private val editors = java.util.concurrent.ConcurrentHashMap<AgentDrawerSuggestionControl, Editor>()

  internal fun addControl(control: AgentDrawerSuggestionControl, editor: Editor) {
    editors[control] = editor
    _controls.update { it + control }
    Disposer.register(control) { removeControl(control) }
  }

  private fun removeControl(control: AgentDrawerSuggestionControl) {
    _controls.update { it - control }
    editors.remove(control)
    if (_selectedControl.value === control) _selectedControl.value = null
    if (_hoveredControl.value === control) _hoveredControl.value = null
  }

  /** Selects [control]; with [scrollTo], the editor shows it. */
  fun setSelectedControl(control: AgentDrawerSuggestionControl?, scrollTo: Boolean) {
    _selectedControl.value = control
    if (scrollTo && control != null) {
      val editor = editors[control] ?: return
      val marker = control.insertedRangeMarker
      if (marker.isValid) editor.scrollingModel.scrollTo(editor.offsetToLogicalPosition(marker.startOffset), ScrollType.CENTER)
    }
  }

  fun setHoveredControl(control: AgentDrawerSuggestionControl?) {
    _hoveredControl.value = control
  }

  override fun dispose() {
    _controls.value.forEach { Disposer.dispose(it) }
    _controls.value = emptyList()
  }
}

/**
 * Shows a keep/revert control for each of [suggestedChunks] in the text editors of [file]. Keeping or
 * reverting a control calls [onAccept] or [onReject] with its chunk. Null when no editor shows the file.
 */
fun startSuggestionSessionAndGetListener(
  file: VirtualFile,
  suggestedChunks: List<AnchoredDiffChunk>,
  project: Project,
  onAccept: (AnchoredDiffChunk) -> Unit,
  onReject: (AnchoredDiffChunk) -> Unit,
  scrollAndFocus: Boolean,
): AgentDrawerEditorSuggestionControlSession? {
  val editors = FileEditorManager.getInstance(project).getEditors(file).filterIsInstance<TextEditor>().map { it.editor }
  if (editors.isEmpty()) return null
  val session = AgentDrawerEditorSuggestionControlSession()
  for (editor in editors) {
    for (chunk in suggestedChunks) {
      val control = AgentDrawerSuggestionControl(project, editor, chunk, file)
      Disposer.register(session, control)
      control.addListener(
        object : AgentDrawerSuggestionControl.Listener {
          override fun onAccept() = onAccept(chunk)

          override fun onReject() {
            // The chunk's original text goes back into the file (document and disk) once the change has let go of it.
            val range = chunk.rangeMarker.textRange
            onReject(chunk)
            WriteCommandAction.runWriteCommandAction(project, Runnable { editor.document.replaceString(range.startOffset, range.endOffset, chunk.originalContent) })
            FileDocumentManager.getInstance().saveDocument(editor.document)
          }
        },
        control,
      )
      control.setSession(session)
      if (control.show()) session.addControl(control, editor)
    }
  }
  if (scrollAndFocus) {
    session.controls.value.minByOrNull { it.insertedRangeMarker.startOffset }?.let { session.setSelectedControl(it, true) }
  }
  return session
}

/**
 * The file-wide keep/revert bar of an editor with pending agent changes. This host's editors have no
 * toolbar area; the per-change controls carry the same actions.
 */
fun attachAgentChangesToolbar(editor: Editor, parentDisposable: Disposable) {}
