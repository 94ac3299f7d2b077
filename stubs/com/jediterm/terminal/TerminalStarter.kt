// Stand-in for JediTerm's com.jediterm.terminal.TerminalStarter: reads a process's output from its
// connector into the emulator until the connector ends; resizes go to both.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.model.JediTerminal

class TerminalStarter(private val terminal: JediTerminal, val ttyConnector: TtyConnector) {
  @Volatile private var stopped = false

  /** Reads until the connector ends or [close] is called (blocks: run it on its own thread). */
  fun start() {
    val buffer = CharArray(8192)
    try {
      while (!stopped) {
        val n = ttyConnector.read(buffer, 0, buffer.size)
        if (n < 0) break
        if (n > 0) terminal.process(buffer, 0, n)
      }
    } catch (e: java.io.IOException) {
      // The process closed its side.
    }
  }

  fun postResize(size: TermSize, origin: RequestOrigin) {
    terminal.resize(size, origin)
    ttyConnector.resize(size)
  }

  fun close() {
    stopped = true
  }
}
