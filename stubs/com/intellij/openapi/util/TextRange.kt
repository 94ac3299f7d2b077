// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.TextRange: a [start, end) range of offsets.
package com.intellij.openapi.util

/**
 * The offsets are not checked here, so a negative or reversed range is accepted; the platform's
 * TextRange rejects one.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  val isEmpty: Boolean get() = startOffset >= endOffset

  fun substring(str: String): String = str.substring(startOffset, endOffset)

  fun subSequence(str: CharSequence): CharSequence = str.subSequence(startOffset, endOffset)

  fun contains(offset: Int): Boolean = offset in startOffset until endOffset

  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset

  fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset

  fun intersects(range: TextRange): Boolean = startOffset <= range.endOffset && range.startOffset <= endOffset

  fun intersectsStrict(range: TextRange): Boolean = startOffset < range.endOffset && range.startOffset < endOffset

  fun intersection(range: TextRange): TextRange? =
    if (intersects(range)) TextRange(maxOf(startOffset, range.startOffset), minOf(endOffset, range.endOffset)) else null

  fun union(range: TextRange): TextRange = TextRange(minOf(startOffset, range.startOffset), maxOf(endOffset, range.endOffset))

  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)

  fun grown(lengthDelta: Int): TextRange = TextRange(startOffset, endOffset + lengthDelta)

  fun replace(original: String, replacement: String): String = original.substring(0, startOffset) + replacement + original.substring(endOffset)

  override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset

  override fun hashCode() = startOffset * 31 + endOffset

  override fun toString() = "($startOffset,$endOffset)"

  companion object {
    @JvmField val EMPTY_RANGE = TextRange(0, 0)

    @JvmStatic fun create(start: Int, end: Int) = TextRange(start, end)

    @JvmStatic fun from(offset: Int, length: Int) = TextRange(offset, offset + length)

    @JvmStatic fun allOf(s: String) = TextRange(0, s.length)
  }
}
