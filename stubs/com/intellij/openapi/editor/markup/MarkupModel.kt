// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.markup.MarkupModel: the highlighters of
// an editor. The stand-in paints each one's background over the editor's text component.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.text.DefaultHighlighter
import javax.swing.text.JTextComponent

interface MarkupModel {
  val allHighlighters: List<RangeHighlighter>

  fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter

  fun removeHighlighter(highlighter: RangeHighlighter)
}

/** The markup of [editor]: highlights of its Swing text component. */
internal class EditorMarkupModel(private val editor: Editor) : MarkupModel {
  override val allHighlighters = CopyOnWriteArrayList<RangeHighlighter>()

  /**
   * Ignores layer and targetArea, which IntelliJ honors, and paints only the background of the
   * exact range.
   */
  override fun addRangeHighlighter(key: TextAttributesKey?, startOffset: Int, endOffset: Int, layer: Int, targetArea: HighlighterTargetArea): RangeHighlighter {
    val text = editor.contentComponent as? JTextComponent
    val color = key?.let { editor.colorsScheme.getAttributes(it).backgroundColor } ?: Color(0xE4, 0xE4, 0xFF)
    val tag = text?.let { runCatching { it.highlighter.addHighlight(startOffset, endOffset, DefaultHighlighter.DefaultHighlightPainter(color)) }.getOrNull() }
    val highlighter =
      object : RangeHighlighter {
        // Fixed when created, unlike IntelliJ's highlighters, which follow later document edits.
        override val startOffset = startOffset
        override val endOffset = endOffset
        override var isValid = true

        override fun dispose() {
          if (!isValid) return
          isValid = false
          tag?.let { text.highlighter.removeHighlight(it) }
          allHighlighters.remove(this)
        }
      }
    allHighlighters += highlighter
    return highlighter
  }

  override fun removeHighlighter(highlighter: RangeHighlighter) = highlighter.dispose()
}
