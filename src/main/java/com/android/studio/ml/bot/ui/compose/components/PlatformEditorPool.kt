package com.android.studio.ml.bot.ui.compose.components

import com.intellij.diff.DiffContext
import com.intellij.diff.EditorDiffViewer
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Color

/** Identifies one embedded diff viewer: the file, the chunk shown, the layout, the theme and the contents. */
data class DiffKey(
  val filePath: String,
  val chunkOldStart: Int,
  val chunkNewStart: Int,
  val isSplitView: Boolean,
  val themeName: String,
  val contentsHash: Int,
)

/** Identifies one embedded read-only editor: its text, the file name its type comes from, and the theme. */
data class EditorKey(val contentHash: Int, val fileName: String, val theme: String)

/**
 * The project's embedded diff viewers and editors. A viewer is made once per [DiffKey] (ahead of
 * time by [preheatDiffViewer], or when first shown) and kept while its parent disposable lives, so
 * a diff scrolled out and back in is not built again; [cacheOrRetrieveViewer] and [release] count
 * who shows it. Read-only editors (of whole new or deleted files) are pooled per [EditorKey] likewise
 * ([preheatEditor], [borrow], [release]).
 */
@Service(Service.Level.PROJECT)
class PlatformEditorPool(private val project: Project) {
  private class PooledViewer(val viewer: EditorDiffViewer, var users: Int)

  private val viewers = HashMap<DiffKey, PooledViewer>()
  private val editors = HashMap<EditorKey, EditorEx>()
  private val borrowed = HashMap<EditorEx, EditorKey>()

  /** The viewer of [key], made from [request] by [tool] if there is none yet. */
  fun cacheOrRetrieveViewer(key: DiffKey, request: ContentDiffRequest, tool: FrameDiffTool, parentDisposable: Disposable): EditorDiffViewer =
    synchronized(viewers) {
      val pooled = viewers.getOrPut(key) { PooledViewer(createViewer(key, request, tool, parentDisposable), 0) }
      pooled.users++
      pooled.viewer
    }

  /** One user of [key]'s viewer no longer shows it; the viewer stays pooled. */
  fun release(key: DiffKey) {
    synchronized(viewers) { viewers[key]?.let { it.users = maxOf(0, it.users - 1) } }
  }

  /** Makes [key]'s viewer now, so it is ready when shown. */
  fun preheatDiffViewer(key: DiffKey, tool: FrameDiffTool, request: ContentDiffRequest, parentDisposable: Disposable) {
    synchronized(viewers) { if (key !in viewers) viewers[key] = PooledViewer(createViewer(key, request, tool, parentDisposable), 0) }
  }

  /** Makes a read-only editor of [content] for [key] now, so it is ready when shown. */
  fun preheatEditor(key: EditorKey, content: String, fileType: FileType, parentDisposable: Disposable) {
    synchronized(editors) {
      if (key in editors) return
      val factory = EditorFactory.getInstance()
      val editor = factory.createViewer(factory.createDocument(content), project) as EditorEx
      editor.highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, fileType)
      editors[key] = editor
      releaseWith(key, editor, parentDisposable)
    }
  }

  /** A read-only editor of [content] for [key] (the pooled one, or a new one), drawn on [backgroundColor]. */
  fun borrow(key: EditorKey, content: String, fileType: FileType, backgroundColor: Color?): EditorEx =
    synchronized(editors) {
      val editor = editors.remove(key) ?: EditorFactory.getInstance().let {
        (it.createViewer(it.createDocument(content), project) as EditorEx).apply {
          highlighter = EditorHighlighterFactory.getInstance().createEditorHighlighter(project, fileType)
        }
      }
      editor.setBackgroundColor(backgroundColor)
      borrowed[editor] = key
      editor
    }

  /** Puts a borrowed [editor] back into the pool, where it stays while [parentDisposable] lives. */
  fun release(editor: EditorEx, parentDisposable: Disposable) {
    synchronized(editors) {
      val key = borrowed.remove(editor) ?: return
      if (key in editors) {
        EditorFactory.getInstance().releaseEditor(editor)
        return
      }
      editors[key] = editor
      releaseWith(key, editor, parentDisposable)
    }
  }

  /** Releases [editor] once [parentDisposable] is disposed, unless it is borrowed then. */
  private fun releaseWith(key: EditorKey, editor: EditorEx, parentDisposable: Disposable) =
    Disposer.register(parentDisposable) {
      val pooled = synchronized(editors) { (editors[key] === editor).also { if (it) editors.remove(key) } }
      if (pooled) EditorFactory.getInstance().releaseEditor(editor)
    }

  private fun createViewer(key: DiffKey, request: ContentDiffRequest, tool: FrameDiffTool, parentDisposable: Disposable): EditorDiffViewer {
    val viewer = tool.createComponent(DiffContext(project), request) as EditorDiffViewer
    viewer.init()
    Disposer.register(parentDisposable) {
      synchronized(viewers) { if (viewers[key]?.viewer === viewer) viewers.remove(key) }
      Disposer.dispose(viewer)
    }
    return viewer
  }

  companion object {
    fun getInstance(project: Project): PlatformEditorPool = project.getService(PlatformEditorPool::class.java)
  }
}
