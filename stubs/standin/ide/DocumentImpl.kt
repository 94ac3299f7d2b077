// The stand-in IDE's Document: text with line offsets, listeners and range markers that follow edits.
package standin.ide

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(initialText: CharSequence) : UserDataHolderBase(), Document {
  /**
   * Turns \r\n into \n, and a lone \r stays in the text, whereas IntelliJ's document asserts that
   * its text holds no \r at all.
   */
  private var content: String = initialText.toString().replace("\r\n", "\n")
  private var lineStarts = computeLineStarts(content)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<RangeMarkerImpl>()
  private var stamp = 0L

  override val text: String get() = content
  override val lineCount: Int get() = if (content.isEmpty()) 0 else lineStarts.size
  override val modificationStamp: Long get() = stamp

  override fun getLineNumber(offset: Int): Int {
    val i = lineStarts.binarySearch(offset.coerceIn(0, content.length))
    return if (i >= 0) i else -i - 2
  }

  override fun getLineStartOffset(line: Int): Int = if (content.isEmpty() && line == 0) 0 else lineStarts[line]

  override fun getLineEndOffset(line: Int): Int =
    if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else content.length

  override fun setText(text: CharSequence) = replaceString(0, content.length, text)

  /**
   * No write action is checked here, while IntelliJ's document throws when it is changed outside a
   * write action.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val newText = s.toString().replace("\r\n", "\n")
    val event = DocumentEvent(this, startOffset, content.substring(startOffset, endOffset), newText)
    val global = runCatching { com.intellij.openapi.editor.EditorFactory.getInstance().eventMulticaster.documentListeners }.getOrNull().orEmpty()
    listeners.forEach { it.beforeDocumentChange(event) }
    global.forEach { it.beforeDocumentChange(event) }
    content = content.substring(0, startOffset) + newText + content.substring(endOffset)
    lineStarts = computeLineStarts(content)
    // Counts this document's edits from 0, whereas IntelliJ takes modification stamps from one
    // global increasing counter, so stamps of two documents here can be equal.
    stamp++
    markers.forEach { it.changed(startOffset, endOffset, newText.length) }
    listeners.forEach { it.documentChanged(event) }
    global.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }

  override fun createRangeMarker(startOffset: Int, endOffset: Int, surviveOnExternalChange: Boolean): RangeMarker =
    RangeMarkerImpl(this, startOffset, endOffset).also { markers.add(it) }

  private inner class RangeMarkerImpl(override val document: Document, override var startOffset: Int, override var endOffset: Int) :
    UserDataHolderBase(), RangeMarker {
    override var isValid = true

    fun changed(start: Int, end: Int, newLength: Int) {
      val delta = newLength - (end - start)
      when {
        end <= startOffset -> { startOffset += delta; endOffset += delta }
        start >= endOffset -> {}
        start <= startOffset && end >= endOffset && !(start == startOffset && end == endOffset) -> isValid = false
        else -> endOffset = maxOf(startOffset, endOffset + delta)
      }
    }

    override fun dispose() {
      isValid = false
      markers.remove(this)
    }
  }

  companion object {
    private fun computeLineStarts(text: String): IntArray {
      val starts = ArrayList<Int>()
      starts.add(0)
      text.forEachIndexed { i, c -> if (c == '\n') starts.add(i + 1) }
      return starts.toIntArray()
    }

    private fun IntArray.binarySearch(key: Int): Int = java.util.Arrays.binarySearch(this, key)
  }
}
