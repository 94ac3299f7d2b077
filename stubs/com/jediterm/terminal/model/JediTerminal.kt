// Stand-in for JediTerm's com.jediterm.terminal.model.JediTerminal with its emulator: writes a
// process's output into a text buffer. Handles printable characters (wrapping at the width),
// CR, LF, BS, TAB, and the common escape sequences: SGR colours and options, cursor moves and
// positions, erase in line/display, cursor show/hide; other sequences (OSC titles, modes) are read
// and dropped.
package com.jediterm.terminal.model

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.TerminalColor
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TextStyle

class JediTerminal(private val display: TerminalDisplay, private val textBuffer: TerminalTextBuffer, private val styleState: StyleState) {
  /** 0-based column. */
  var cursorX: Int = 0
    private set
  /** 1-based line. */
  var cursorY: Int = 1
    private set

  private enum class Mode { TEXT, ESC, CSI, OSC, OSC_ESC }

  private var mode = Mode.TEXT
  private val sequence = StringBuilder()

  init {
    display.setCursorShape(CursorShape.BLINK_BLOCK)
    display.setCursor(cursorX, cursorY)
  }

  /** Takes the next piece of the process's output. */
  fun process(chars: CharArray, offset: Int, length: Int) {
    textBuffer.lock()
    try {
      for (i in offset until offset + length) processChar(chars[i])
    } finally {
      textBuffer.unlock()
    }
    display.setCursor(cursorX, cursorY)
    textBuffer.fireModelChanged()
  }

  fun resize(size: TermSize, origin: RequestOrigin) {
    textBuffer.lock()
    try {
      cursorY = textBuffer.resize(size.columns, size.rows, cursorY - 1) + 1
      cursorY = cursorY.coerceIn(1, size.rows)
      cursorX = cursorX.coerceAtMost(size.columns - 1)
    } finally {
      textBuffer.unlock()
    }
    display.setCursor(cursorX, cursorY)
    textBuffer.fireModelChanged()
  }

  private fun processChar(c: Char) {
    when (mode) {
      // Tabs stop at fixed multiples of 8 in this stub, while JediTerm keeps tab stops that escape
      // sequences can set and clear.
      Mode.TEXT -> when (c) {
        '\u001b' -> mode = Mode.ESC
        '\r' -> cursorX = 0
        '\n', '\u000b', '\u000c' -> lineFeed()
        '\b' -> cursorX = (cursorX - 1).coerceAtLeast(0)
        '\t' -> cursorX = ((cursorX / 8 + 1) * 8).coerceAtMost(textBuffer.width - 1)
        '\u0007', '\u0000' -> {}
        else -> if (c >= ' ') writeChar(c)
      }
      // Any byte after ESC other than [ or ] just returns to text, so escapes such as ESC 7 and
      // ESC 8 (save and restore the cursor) do nothing here, while JediTerm carries them out.
      Mode.ESC -> when (c) {
        '[' -> { sequence.setLength(0); mode = Mode.CSI }
        ']' -> mode = Mode.OSC
        else -> mode = Mode.TEXT
      }
      Mode.CSI ->
        if (c in '\u0040'..'\u007e') {
          csi(sequence.toString(), c)
          mode = Mode.TEXT
        } else {
          sequence.append(c)
        }
      Mode.OSC -> when (c) {
        '\u0007' -> mode = Mode.TEXT
        '\u001b' -> mode = Mode.OSC_ESC
        else -> {}
      }
      Mode.OSC_ESC -> mode = if (c == '\\') Mode.TEXT else Mode.OSC
    }
  }

  /**
   * Every character takes one cell in this stub, while JediTerm gives double-width characters two
   * cells.
   */
  private fun writeChar(c: Char) {
    if (cursorX >= textBuffer.width) {
      cursorX = 0
      lineFeed()
    }
    textBuffer.getLine(cursorY - 1).writeChar(cursorX, c, styleState.current)
    cursorX++
  }

  /**
   * Always scrolls the whole screen in this stub, while JediTerm scrolls only the region set by
   * CSI r.
   */
  private fun lineFeed() {
    if (cursorY >= textBuffer.height) textBuffer.scrollUp() else cursorY++
  }

  /**
   * Of the modes, only cursor visibility (private mode 25) is honoured in this stub, while
   * JediTerm also switches to the alternate screen for mode 1049.
   */
  private fun csi(params: String, command: Char) {
    val private = params.startsWith("?")
    val args = params.trimStart('?', '>', '=').split(';').map { it.toIntOrNull() }
    fun arg(i: Int, default: Int) = args.getOrNull(i)?.takeIf { it > 0 } ?: default
    val line = textBuffer.getLine(cursorY - 1)
    when (command) {
      'm' -> sgr(args.map { it ?: 0 })
      'A' -> cursorY = (cursorY - arg(0, 1)).coerceAtLeast(1)
      'B' -> cursorY = (cursorY + arg(0, 1)).coerceAtMost(textBuffer.height)
      'C' -> cursorX = (cursorX + arg(0, 1)).coerceAtMost(textBuffer.width - 1)
      'D' -> cursorX = (cursorX - arg(0, 1)).coerceAtLeast(0)
      'G' -> cursorX = (arg(0, 1) - 1).coerceIn(0, textBuffer.width - 1)
      'H', 'f' -> {
        cursorY = arg(0, 1).coerceIn(1, textBuffer.height)
        cursorX = (arg(1, 1) - 1).coerceIn(0, textBuffer.width - 1)
      }
      'K' -> when (args.firstOrNull() ?: 0) {
        0 -> line.clear(cursorX, Int.MAX_VALUE)
        1 -> line.clear(0, cursorX + 1)
        else -> line.clear(0, Int.MAX_VALUE)
      }
      'J' -> when (args.firstOrNull() ?: 0) {
        0 -> {
          line.clear(cursorX, Int.MAX_VALUE)
          for (y in cursorY until textBuffer.height) textBuffer.getLine(y).clear(0, Int.MAX_VALUE)
        }
        1 -> for (y in 0 until cursorY) textBuffer.getLine(y).clear(0, if (y == cursorY - 1) cursorX + 1 else Int.MAX_VALUE)
        else -> textBuffer.clearScreen()
      }
      'h', 'l' -> if (private && args.firstOrNull() == 25) display.setCursorVisible(command == 'h')
      else -> {}
    }
  }

  private fun sgr(codes: List<Int>) {
    var style = styleState.current.toBuilder()
    var i = 0
    val list = codes.ifEmpty { listOf(0) }
    while (i < list.size) {
      when (val code = list[i]) {
        0 -> style = TextStyle.EMPTY.toBuilder()
        1 -> style.setOption(TextStyle.Option.BOLD, true)
        2 -> style.setOption(TextStyle.Option.DIM, true)
        3 -> style.setOption(TextStyle.Option.ITALIC, true)
        4 -> style.setOption(TextStyle.Option.UNDERLINED, true)
        5 -> style.setOption(TextStyle.Option.BLINK, true)
        7 -> style.setOption(TextStyle.Option.INVERSE, true)
        8 -> style.setOption(TextStyle.Option.HIDDEN, true)
        22 -> style.setOption(TextStyle.Option.BOLD, false).setOption(TextStyle.Option.DIM, false)
        23 -> style.setOption(TextStyle.Option.ITALIC, false)
        24 -> style.setOption(TextStyle.Option.UNDERLINED, false)
        25 -> style.setOption(TextStyle.Option.BLINK, false)
        27 -> style.setOption(TextStyle.Option.INVERSE, false)
        28 -> style.setOption(TextStyle.Option.HIDDEN, false)
        in 30..37 -> style.setForeground(TerminalColor.index(code - 30))
        39 -> style.setForeground(null)
        in 40..47 -> style.setBackground(TerminalColor.index(code - 40))
        49 -> style.setBackground(null)
        in 90..97 -> style.setForeground(TerminalColor.index(code - 90 + 8))
        in 100..107 -> style.setBackground(TerminalColor.index(code - 100 + 8))
        38, 48 -> {
          val color =
            when (list.getOrNull(i + 1)) {
              5 -> list.getOrNull(i + 2)?.let { TerminalColor.index(it) }.also { i += 2 }
              2 -> TerminalColor.rgb(list.getOrElse(i + 2) { 0 }, list.getOrElse(i + 3) { 0 }, list.getOrElse(i + 4) { 0 }).also { i += 4 }
              else -> null
            }
          if (code == 38) style.setForeground(color) else style.setBackground(color)
        }
      }
      i++
    }
    styleState.current = style.build()
  }
}
