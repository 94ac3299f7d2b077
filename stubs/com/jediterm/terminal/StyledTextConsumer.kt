// Stand-in for JediTerm's com.jediterm.terminal.StyledTextConsumer: receives a buffer's lines as
// runs of equally styled characters.
package com.jediterm.terminal

import com.jediterm.terminal.model.CharBuffer

interface StyledTextConsumer {
  /** Characters [characters] from column [x] of line [y] (history lines negative); [startRow] is the first line handed out. */
  fun consume(x: Int, y: Int, style: TextStyle, characters: CharBuffer, startRow: Int)

  /** Empty (never written) cells. */
  fun consumeNul(x: Int, y: Int, nulIndex: Int, style: TextStyle, characters: CharBuffer, startRow: Int)

  /** The rest of the line after its last cell. */
  fun consumeQueue(x: Int, y: Int, nulIndex: Int, startRow: Int)
}
