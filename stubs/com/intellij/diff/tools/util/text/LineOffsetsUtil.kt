// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.text.LineOffsetsUtil.
package com.intellij.diff.tools.util.text

object LineOffsetsUtil {
  /** The line offsets of [text] (an empty text has one empty line). */
  @JvmStatic fun create(text: CharSequence): LineOffsets {
    val starts = ArrayList<Int>().apply { add(0) }
    for (i in text.indices) if (text[i] == '\n') starts.add(i + 1)
    val length = text.length
    return object : LineOffsets {
      override val lineCount: Int get() = starts.size
      override val textLength: Int get() = length

      override fun getLineStart(line: Int): Int = starts[line]

      override fun getLineEnd(line: Int): Int = if (line + 1 < starts.size) starts[line + 1] - 1 else length

      override fun getLineNumber(offset: Int): Int {
        val i = starts.binarySearch(offset)
        return if (i >= 0) i else -i - 2
      }
    }
  }
}
