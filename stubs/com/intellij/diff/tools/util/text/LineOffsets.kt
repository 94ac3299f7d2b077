// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.text.LineOffsets: where each
// line of a text starts and ends (the end excludes the line break).
package com.intellij.diff.tools.util.text

interface LineOffsets {
  val lineCount: Int
  val textLength: Int

  fun getLineStart(line: Int): Int

  fun getLineEnd(line: Int): Int

  fun getLineNumber(offset: Int): Int
}
