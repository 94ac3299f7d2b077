/*
 * Holds the terminal card's clipboard helpers and its pointer loop. Copy puts plain text on the
 * clipboard, and paste writes clipboard text straight to the process's connector. The pointer loop
 * maps positions to buffer cells, counting the display's scroll origin. It keeps a press anchor
 * across events, so a drag past touch slop turns into a TerminalSelection.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ViewConfiguration
import com.jediterm.core.compatibility.Point
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.model.TerminalSelection
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlin.math.roundToInt

/** Puts [text] on [clipboard]. */
@OptIn(ExperimentalComposeUiApi::class)
suspend fun copyTextToClipboard(clipboard: Clipboard, text: String) {
  clipboard.setClipEntry(ClipEntry(StringSelection(text)))
}

/** Sends [clipboard]'s text, if any, to the process. */
@OptIn(ExperimentalComposeUiApi::class)
suspend fun pasteFromClipboard(clipboard: Clipboard, ttyConnector: TtyConnector) {
  // Only entries backed by an AWT Transferable are read; no entry or another kind returns without
  // writing.
  val transferable = clipboard.getClipEntry()?.nativeClipEntry as? java.awt.datatransfer.Transferable ?: return
  if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return
  val text = transferable.getTransferData(DataFlavor.stringFlavor) as? String ?: return
  // Empty text is not written to the process.
  if (text.isNotEmpty()) ttyConnector.write(text)
}

/**
 * The terminal canvas's pointer handling: a press focuses the terminal and starts a selection
 * that dragging extends (a click without dragging clears it); the wheel scrolls through the
 * history, three lines a notch.
 */
suspend fun AwaitPointerEventScope.handleTerminalPointer(
  state: TerminalState,
  focusRequester: FocusRequester,
  viewConfig: ViewConfiguration,
  charSize: Size,
) {
  val display = state.display
  // The column is x over the char width, truncated and kept at 0 or more. The row adds
  // scrollOrigin so it names a buffer line. For example, chars of 8×16 at (20, 40) with origin -10
  // give (2, -8).
  fun cell(position: Offset) = Point((position.x / charSize.width).toInt().coerceAtLeast(0), (position.y / charSize.height).toInt() + display.scrollOrigin)
  var anchor: Point? = null
  var pressPosition = Offset.Zero
  // Runs until the enclosing pointer-input coroutine is cancelled.
  while (true) {
    val event = awaitPointerEvent()
    val change = event.changes.firstOrNull() ?: continue
    when (event.type) {
      PointerEventType.Scroll -> {
        // One notch of 1.0 scrolls 3 lines; a delta of 0.1 rounds to 0, so the origin does not
        // change.
        val lines = (change.scrollDelta.y * 3).roundToInt()
        if (lines != 0) display.setScrollOrigin(display.scrollOrigin + lines)
        change.consume()
      }
      PointerEventType.Press -> {
        focusRequester.requestFocus()
        anchor = cell(change.position)
        pressPosition = change.position
        // A press clears any selection, so a click with no drag leaves none.
        display.terminalSelection = null
      }
      PointerEventType.Move -> {
        // Moves with no press anchor, such as hovering, are ignored.
        val start = anchor ?: continue
        // The selection starts only once the pointer, still pressed, is past touch slop from the
        // press. After that, each move spans the anchor to the current cell.
        if (change.pressed && (change.position - pressPosition).getDistance() > viewConfig.touchSlop) {
          display.terminalSelection = TerminalSelection(start, cell(change.position))
          change.consume()
        }
      }
      // Release drops the anchor but keeps the selection.
      PointerEventType.Release -> anchor = null
    }
  }
}
