package com.android.studio.ml.bot.ui.compose.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalStarter
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.model.JediTerminal
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer
import kotlin.concurrent.thread

/**
 * A terminal of [columns] x [lines] cells for the Compose terminal widget: the emulator and its
 * text buffer, the view's state ([display]), and, once [connect]ed, the reader that feeds the
 * process's output into the emulator.
 */
class TerminalState(val columns: Int, val lines: Int) {
  val styleState = StyleState()
  val textBuffer = TerminalTextBuffer(columns, lines, styleState, MAX_HISTORY_LINES)
  val display = TerminalDisplayState(textBuffer)
  val terminal = JediTerminal(display, textBuffer, styleState)
  val keyEncoder = TerminalKeyEncoder()

  @Volatile var terminalStarter: TerminalStarter? = null
    private set

  init {
    textBuffer.addModelListener { display.invalidate() }
  }

  /** Starts reading [ttyConnector]'s output into the terminal (on a thread of its own). */
  fun connect(ttyConnector: TtyConnector) {
    val starter = TerminalStarter(terminal, ttyConnector)
    terminalStarter = starter
    thread(name = "Terminal reader", isDaemon = true) { starter.start() }
  }

  /** Draws everything again (the colours follow the theme). */
  fun updateTheme() = display.invalidate()

  companion object {
    private const val MAX_HISTORY_LINES = 1000
  }
}

/** Stops reading into [state]; the process keeps running. */
fun disposeTerminalState(state: TerminalState) {
  state.terminalStarter?.close()
}

/** What the terminal view shows besides the text: cursor, scroll position, selection, focus. */
class TerminalDisplayState(private val textBuffer: TerminalTextBuffer) : TerminalDisplay {
  /** Counts content changes; reading it makes a composition follow the content. */
  var contentInvalidation by mutableIntStateOf(0)
    private set
  var cursorBlinkVisible by mutableStateOf(true)
  var isWindowFocused by mutableStateOf(false)
  var terminalSelection by mutableStateOf<TerminalSelection?>(null)
  var cursorX by mutableIntStateOf(0)
    private set
  var cursorY by mutableIntStateOf(1)
    private set
  var terminalIsCursorVisible by mutableStateOf(true)
    private set
  var terminalCursorShape by mutableStateOf<CursorShape?>(null)
    private set
  private val scrollOriginState = mutableIntStateOf(0)

  /** The first shown line: 0 for the live screen, negative when scrolled into the history. */
  val scrollOrigin: Int get() = scrollOriginState.intValue

  fun setScrollOrigin(origin: Int) {
    scrollOriginState.intValue = origin.coerceIn(-textBuffer.historyLinesCount, 0)
  }

  fun invalidate() {
    contentInvalidation++
  }

  override fun setCursor(x: Int, y: Int) {
    cursorX = x
    cursorY = y
  }

  override fun setCursorShape(shape: CursorShape?) {
    terminalCursorShape = shape
  }

  override fun setCursorVisible(isCursorVisible: Boolean) {
    terminalIsCursorVisible = isCursorVisible
  }
}

/** Turns a key press into the characters a terminal sends for it (null: none). */
class TerminalKeyEncoder {
  fun encode(event: KeyEvent): String? {
    val prefix = if (event.isAltPressed) "\u001b" else ""
    val special =
      when (event.key) {
        Key.Enter, Key.NumPadEnter -> "\r"
        Key.Backspace -> "\u007f"
        Key.Tab -> "\t"
        Key.Escape -> "\u001b"
        Key.DirectionUp -> "\u001b[A"
        Key.DirectionDown -> "\u001b[B"
        Key.DirectionRight -> "\u001b[C"
        Key.DirectionLeft -> "\u001b[D"
        Key.MoveHome -> "\u001b[H"
        Key.MoveEnd -> "\u001b[F"
        Key.Delete -> "\u001b[3~"
        Key.PageUp -> "\u001b[5~"
        Key.PageDown -> "\u001b[6~"
        else -> null
      }
    if (special != null) return prefix + special
    val codePoint = event.utf16CodePoint
    if (event.isCtrlPressed) {
      // Ctrl+A..Z and Ctrl+[\]^_ give the control characters 1..31.
      val c = Character.toUpperCase(codePoint)
      return if (c in '@'.code..'_'.code) prefix + (c - '@'.code).toChar() else null
    }
    if (codePoint <= 0 || Character.isISOControl(codePoint) || codePoint == 0xFFFF) return null
    return prefix + String(Character.toChars(codePoint))
  }
}
