// The stand-in IDE's Editor: a JTextArea kept in step with a Document; selection and caret are the text area's.
package standin.ide

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Font
import java.awt.Point
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent as SwingDocumentEvent
import javax.swing.event.DocumentListener as SwingDocumentListener

/**
 * Holds one caret only: caretModel gives the primary caret and offers no way to add more, where
 * IntelliJ's editor can hold several carets.
 */
class EditorImpl(
  override val document: Document,
  override val project: Project?,
  override val virtualFile: VirtualFile?,
  override val isViewer: Boolean,
) : UserDataHolderBase(), EditorEx {
  val textArea = JTextArea(document.text).apply {
    font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    isEditable = !isViewer
    tabSize = 4
    // The selection stays shown when the focus is elsewhere (in a tool window, a dialog).
    caret = object : javax.swing.text.DefaultCaret() {
      override fun setSelectionVisible(visible: Boolean) = super.setSelectionVisible(true)
    }.also { it.blinkRate = 500 }
    caret.isSelectionVisible = true
  }
  override val scrollPane = JScrollPane(textArea)
  private var syncing = false
  private var selStart = 0
  private var selEnd = 0
  private var caretOffset = 0
  private val caretListeners = CopyOnWriteArrayList<CaretListener>()
  override var isDisposed = false
    private set

  private val documentListener = object : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
      if (syncing) return
      val newCaret = when {
        caretOffset >= event.offset + event.oldLength -> caretOffset + event.newLength - event.oldLength
        caretOffset > event.offset -> event.offset + event.newLength
        else -> caretOffset
      }
      caretOffset = newCaret.coerceIn(0, document.textLength)
      selStart = selStart.coerceAtMost(document.textLength)
      selEnd = selEnd.coerceAtMost(document.textLength)
      onEdt {
        syncing = true
        try {
          if (textArea.text != document.text) textArea.replaceRange(event.newFragment.toString(), event.offset, event.offset + event.oldLength)
        } catch (e: IllegalArgumentException) {
          textArea.text = document.text
        } finally {
          syncing = false
        }
        showSelection()
      }
    }
  }

  init {
    document.addDocumentListener(documentListener)
    textArea.document.addDocumentListener(object : SwingDocumentListener {
      override fun insertUpdate(e: SwingDocumentEvent) = fromTextArea(e.offset, e.offset, textArea.text.substring(e.offset, e.offset + e.length))
      override fun removeUpdate(e: SwingDocumentEvent) = fromTextArea(e.offset, e.offset + e.length, "")
      override fun changedUpdate(e: SwingDocumentEvent) {}
    })
    textArea.addCaretListener {
      if (syncing) return@addCaretListener
      val old = offsetToLogicalPosition(caretOffset)
      val oldRange = TextRange(selStart, selEnd)
      caretOffset = textArea.caretPosition
      selStart = minOf(textArea.selectionStart, textArea.selectionEnd)
      selEnd = maxOf(textArea.selectionStart, textArea.selectionEnd)
      selectionChanged(oldRange)
      val event = CaretEvent(this, caretModel.primaryCaret, old, offsetToLogicalPosition(caretOffset))
      caretListeners.forEach { it.caretPositionChanged(event) }
    }
  }

  private fun selectionChanged(oldRange: TextRange) {
    val newRange = TextRange(selStart, selEnd)
    if (newRange == oldRange) return
    val event = SelectionEvent(this, oldRange, newRange)
    runCatching { com.intellij.openapi.editor.EditorFactory.getInstance().eventMulticaster.selectionListeners }.getOrNull()?.forEach { it.selectionChanged(event) }
  }

  private fun fromTextArea(start: Int, end: Int, text: String) {
    if (syncing) return
    syncing = true
    try {
      // Typing goes straight into the document with no command and no undo step, unlike IntelliJ,
      // where typing runs through the typed-action handler inside a command.
      document.replaceString(start, end, text)
    } finally {
      syncing = false
    }
  }

  private fun showSelection() {
    syncing = true
    try {
      val len = textArea.document.length
      textArea.select(selStart.coerceIn(0, len), selEnd.coerceIn(0, len))
      if (selStart == selEnd) textArea.caretPosition = caretOffset.coerceIn(0, len)
    } finally {
      syncing = false
    }
  }

  private fun onEdt(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)

  override val contentComponent: JComponent get() = textArea
  override val component: JComponent get() = scrollPane
  override val lineHeight: Int get() = textArea.getFontMetrics(textArea.font).height

  override fun offsetToXY(offset: Int): Point {
    val pos = offsetToLogicalPosition(offset.coerceIn(0, document.textLength))
    val metrics = textArea.getFontMetrics(textArea.font)
    // Counts a tab as one column and every character as wide as 'm', whereas IntelliJ's layout
    // expands tabs and measures the actual glyphs; with a tab size of 4, offsetToXY here places
    // text after a tab three columns too far left.
    return Point(pos.column * metrics.charWidth('m'), pos.line * lineHeight)
  }

  override val selectionModel: SelectionModel = object : SelectionModel {
    override val selectionStart: Int get() = if (selStart == selEnd) caretOffset else selStart
    override val selectionEnd: Int get() = if (selStart == selEnd) caretOffset else selEnd
    override val selectedText: String? get() = if (selStart == selEnd) null else document.text.substring(selStart, selEnd)
    override fun hasSelection(): Boolean = selStart != selEnd

    override fun setSelection(startOffset: Int, endOffset: Int) {
      val oldRange = TextRange(selStart, selEnd)
      selStart = minOf(startOffset, endOffset).coerceIn(0, document.textLength)
      selEnd = maxOf(startOffset, endOffset).coerceIn(0, document.textLength)
      caretOffset = selEnd
      onEdt { showSelection() }
      selectionChanged(oldRange)
    }

    // Tells no selection listener, while IntelliJ fires a selection event when a selection is
    // removed.
    override fun removeSelection() {
      selStart = caretOffset
      selEnd = caretOffset
      onEdt { showSelection() }
    }

    override fun selectLineAtCaret() {
      val line = document.getLineNumber(caretOffset)
      setSelection(document.getLineStartOffset(line), minOf(document.textLength, document.getLineEndOffset(line) + 1))
    }
  }

  private val caret = object : Caret {
    override val editor: Editor get() = this@EditorImpl
    override val offset: Int get() = caretOffset

    override fun moveToOffset(offset: Int) {
      val old = offsetToLogicalPosition(caretOffset)
      caretOffset = offset.coerceIn(0, document.textLength)
      // Moving the caret also drops the selection here, while IntelliJ's moveToOffset leaves the
      // selection as it was.
      selStart = caretOffset
      selEnd = caretOffset
      onEdt { showSelection() }
      val event = CaretEvent(this@EditorImpl, this, old, offsetToLogicalPosition(caretOffset))
      caretListeners.forEach { it.caretPositionChanged(event) }
    }
  }

  override val caretModel: CaretModel = object : CaretModel {
    override val primaryCaret: Caret get() = caret
    override fun addCaretListener(listener: CaretListener) {
      caretListeners.add(listener)
    }
    override fun removeCaretListener(listener: CaretListener) {
      caretListeners.remove(listener)
    }
  }

  override val scrollingModel: ScrollingModel = object : ScrollingModel {
    override val visibleArea: Rectangle get() = textArea.visibleRect
    override val verticalScrollOffset: Int get() = scrollPane.verticalScrollBar.value
    override val horizontalScrollOffset: Int get() = scrollPane.horizontalScrollBar.value
    override fun scrollToCaret(scrollType: ScrollType) = scrollTo(offsetToLogicalPosition(caretOffset), scrollType)
    // The scrollType is ignored: the caret's line is only made visible, never centred as IntelliJ
    // does for ScrollType.CENTER.
    override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) = onEdt {
      val p = offsetToXY(logicalPositionToOffset(pos))
      textArea.scrollRectToVisible(Rectangle(p.x, p.y, 1, lineHeight))
    }
    override fun scrollVertically(scrollOffset: Int) = onEdt { scrollPane.verticalScrollBar.value = scrollOffset }
    override fun scrollHorizontally(scrollOffset: Int) = onEdt { scrollPane.horizontalScrollBar.value = scrollOffset }
  }

  /** Disposed when the editor is released. */
  val disposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable("editor")

  fun release() {
    isDisposed = true
    document.removeDocumentListener(documentListener)
    com.intellij.openapi.util.Disposer.dispose(disposable)
  }
}
