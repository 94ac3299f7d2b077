/*
 * Every method acts on the controller's query box state, read anew on each call. Edits go through
 * edit, which skips the change while generating but still reports the key as consumed. Caret moves
 * go through move, which takes a target offset from the current text and caret, and either extends
 * from the selection start or collapses there. Word steps skip non-letter-or-digit characters,
 * then a run of letters or digits.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/**
 * The keys of the Quick Edit prompt that the editor under it would otherwise take as its own actions
 * (Enter, Backspace, arrows, copy and paste...): each is done on the prompt's text instead. Every
 * method returns whether it consumed the key. While [isGenerating], the text is read-only: edits are
 * swallowed, moves still work.
 */
class QuickEditShortcutHandler(
  private val controller: QuickEditController,
  private val canSubmitQuery: () -> Boolean,
  private val isGenerating: Boolean,
) {
  /**
   * A getter, so each call uses whatever query box the controller currently holds.
   */
  private val state get() = controller.queryBoxState

  /** Keys Compose sees first: Enter submits (Shift+Enter is a new line), Escape closes. */
  fun handleKeyEvent(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
    // Key-up and other event types return false and pass on to other handlers.
    if (event.type != KeyEventType.KeyDown) return false
    return when {
      // Shift+Enter fails this test, so it returns false and the text field gets it.
      event.key == Key.Enter && !event.isShiftPressed -> onEnter()
      event.key == Key.Escape -> onEscape()
      else -> false
    }
  }

  fun onEnter(): Boolean {
    // Consumed even when nothing can be submitted, so Enter never reaches another handler.
    if (canSubmitQuery()) controller.submitQuery()
    return true
  }

  fun onBackspace(wholeWord: Boolean): Boolean = edit {
    if (selection.collapsed) {
      val end = selection.start
      // Example: "foo bar" with the caret at 7 and wholeWord gives start 4, deleting "bar". At
      // offset 0, start is 0 and nothing is removed.
      val start = if (wholeWord) wordStartBefore(toString(), end) else maxOf(0, end - 1)
      replace(start, end, "")
    } else {
      // With a selection, only the selection is deleted, whatever wholeWord says.
      replace(selection.min, selection.max, "")
    }
  }

  fun onDelete(wholeWord: Boolean): Boolean = edit {
    if (selection.collapsed) {
      val start = selection.start
      // At the end of the text, end equals start and nothing is removed.
      val end = if (wholeWord) wordEndAfter(toString(), start) else minOf(length, start + 1)
      replace(start, end, "")
    } else {
      replace(selection.min, selection.max, "")
    }
  }

  fun onMoveLeft(extendSelection: Boolean, byWord: Boolean): Boolean = move(extendSelection) { text, caret ->
    if (byWord) wordStartBefore(text, caret) else maxOf(0, caret - 1)
  }

  fun onMoveRight(extendSelection: Boolean, byWord: Boolean): Boolean = move(extendSelection) { text, caret ->
    if (byWord) wordEndAfter(text, caret) else minOf(text.length, caret + 1)
  }

  /**
   * Goes to the character after the previous newline, or to 0 when there is none. In "ab\ncd" with
   * the caret at 5, it goes to 3.
   */
  fun onHome(extendSelection: Boolean): Boolean = move(extendSelection) { text, caret -> text.lastIndexOf('\n', caret - 1) + 1 }

  /**
   * Goes to the next newline at or after the caret, or to the end of the text.
   */
  fun onEnd(extendSelection: Boolean): Boolean = move(extendSelection) { text, caret ->
    text.indexOf('\n', caret).let { if (it < 0) text.length else it }
  }

  fun onEscape(): Boolean {
    controller.cancel()
    return true
  }

  fun onSelectAll(): Boolean {
    state.edit { selection = TextRange(0, length) }
    return true
  }

  fun onCopy(): Boolean {
    val selection = state.selection
    if (!selection.collapsed) {
      val text = state.text.substring(selection.min, selection.max)
      Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
    return true
  }

  fun onCut(): Boolean {
    // While generating, cut does nothing at all, not even the copy.
    if (isGenerating) return true
    onCopy()
    return edit { if (!selection.collapsed) replace(selection.min, selection.max, "") }
  }

  fun onPaste(): Boolean {
    val text =
      runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
        ?: return true
    // Replaces the selection; with a collapsed selection, min equals max and the text is inserted
    // at the caret.
    return edit { replace(selection.min, selection.max, text) }
  }

  private fun edit(block: TextFieldBuffer.() -> Unit): Boolean {
    if (!isGenerating) state.edit(block)
    return true
  }

  private fun move(extendSelection: Boolean, target: (String, Int) -> Int): Boolean {
    state.edit {
      // The selection end is the moving caret and its start is the anchor. For example, Shift+Left
      // on selection 2..5 gives 2..4.
      val caret = selection.end
      val to = target(toString(), caret)
      selection = if (extendSelection) TextRange(selection.start, to) else TextRange(to)
    }
    return true
  }

  /**
   * In "a, bc" from offset 5, the first loop does not move because 'c' is a letter, and the second
   * stops at 3.
   */
  private fun wordStartBefore(text: String, offset: Int): Int {
    var i = offset
    while (i > 0 && !text[i - 1].isLetterOrDigit()) i--
    while (i > 0 && text[i - 1].isLetterOrDigit()) i--
    return i
  }

  /**
   * Mirrors wordStartBefore: it skips separators, then a word, and stops at the end of the text.
   */
  private fun wordEndAfter(text: String, offset: Int): Int {
    var i = offset
    while (i < text.length && !text[i].isLetterOrDigit()) i++
    while (i < text.length && text[i].isLetterOrDigit()) i++
    return i
  }
}
