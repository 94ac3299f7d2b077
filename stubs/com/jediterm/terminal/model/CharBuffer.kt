// Stand-in for JediTerm's com.jediterm.terminal.model.CharBuffer: a run of a line's characters.
package com.jediterm.terminal.model

class CharBuffer(private val chars: CharArray, private val start: Int, private val length: Int) {
  constructor(text: String) : this(text.toCharArray(), 0, text.length)

  fun length(): Int = length

  fun charAt(index: Int): Char = chars[start + index]

  fun subBuffer(offset: Int, length: Int): CharBuffer = CharBuffer(chars, start + offset, length.coerceAtMost(this.length - offset).coerceAtLeast(0))

  override fun toString(): String = String(chars, start, length)
}
