// Stand-in for JediTerm's com.jediterm.terminal.model.TerminalTextBuffer: the screen's lines
// (width x height) and the lines scrolled off its top (history, at most [maxHistory]), guarded by a
// lock; listeners hear each change.
package com.jediterm.terminal.model

import com.jediterm.terminal.StyledTextConsumer
import com.jediterm.terminal.TextStyle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class TerminalTextBuffer(width: Int, height: Int, private val styleState: StyleState, private val maxHistory: Int = 1000) {
  private val lock = ReentrantLock()
  private val screen = ArrayList<TerminalLine>()
  private val history = ArrayDeque<TerminalLine>()
  private val listeners = CopyOnWriteArrayList<TerminalModelListener>()

  var width: Int = width
    private set
  var height: Int = height
    private set

  init {
    repeat(height) { screen.add(TerminalLine()) }
  }

  val historyLinesCount: Int get() = history.size

  fun lock() = lock.lock()

  fun unlock() = lock.unlock()

  fun addModelListener(listener: TerminalModelListener) {
    listeners.add(listener)
  }

  fun fireModelChanged() = listeners.forEach { it.modelChanged() }

  /** Screen line [index] (0-based), or history line -1, -2, ... counting up from the screen's top. */
  fun getLine(index: Int): TerminalLine =
    if (index >= 0) screen.getOrNull(index) ?: TerminalLine() else history.getOrNull(history.size + index) ?: TerminalLine()

  /** Moves the screen's top line into the history and adds a blank line at the bottom. */
  fun scrollUp() {
    history.addLast(screen.removeAt(0))
    while (history.size > maxHistory) history.removeFirst()
    screen.add(TerminalLine())
  }

  /** Clears the screen (the history stays). */
  fun clearScreen() {
    screen.replaceAll { TerminalLine() }
  }

  /** New size; a lower screen first moves the lines above [cursorLine] that no longer fit into the history. */
  fun resize(newWidth: Int, newHeight: Int, cursorLine: Int): Int {
    width = newWidth
    var cursor = cursorLine
    while (screen.size > newHeight) {
      if (cursor > newHeight - 1 || screen.last().text.isNotBlank()) {
        history.addLast(screen.removeAt(0))
        cursor--
      } else {
        screen.removeAt(screen.size - 1)
      }
    }
    while (history.size > maxHistory) history.removeFirst()
    while (screen.size < newHeight) screen.add(TerminalLine())
    height = newHeight
    return cursor
  }

  /** Hands [height] lines from line [scrollOrigin] (negative: from the history) to [consumer] as styled runs. */
  fun processHistoryAndScreenLines(scrollOrigin: Int, height: Int, consumer: StyledTextConsumer) {
    for (row in 0 until height) {
      val y = scrollOrigin + row
      if (y >= screen.size) break
      val line = getLine(y)
      var end = 0
      for ((x, style, text) in line.runs(width)) {
        consumer.consume(x, y, style ?: TextStyle.EMPTY, CharBuffer(text), scrollOrigin)
        end = x + text.length
      }
      consumer.consumeQueue(end, y, end, scrollOrigin)
    }
  }
}
