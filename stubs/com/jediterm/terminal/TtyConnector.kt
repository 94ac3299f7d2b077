// Stand-in for JediTerm's com.jediterm.terminal.TtyConnector: the connection between a terminal
// view and a process.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize
import java.awt.Dimension

interface TtyConnector {
  fun read(buf: CharArray, offset: Int, length: Int): Int

  fun write(bytes: ByteArray)

  fun write(string: String)

  fun isConnected(): Boolean

  fun waitFor(): Int

  fun ready(): Boolean

  fun getName(): String

  fun close()

  fun resize(termSize: TermSize) {}

  @Deprecated("Use resize(TermSize)")
  fun resize(termWinSize: Dimension) = resize(TermSize(termWinSize.width, termWinSize.height))

  @Deprecated("Use resize(TermSize)")
  fun resize(termWinSize: Dimension?, pixelSize: Dimension?) = termWinSize?.let { resize(TermSize(it.width, it.height)) } ?: Unit

  @Deprecated("Not needed")
  fun init(q: Questioner?): Boolean = true
}

/** The name as a Kotlin property, as callers read it. */
val TtyConnector.name: String get() = getName()
