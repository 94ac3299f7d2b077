// Stand-in for the IntelliJ Platform's com.intellij.diff.util.DiffUserDataKeysEx (the called keys).
package com.intellij.diff.util

import com.intellij.openapi.util.Key

object DiffUserDataKeysEx {
  /** Whether the viewer leaves out the titles above its editors. */
  @JvmField val EDITORS_HIDE_TITLE: Key<Boolean> = Key.create("Diff.EditorsHideTitle")

  /** Maps a content's 0-based line to the line number its gutter shows (a part of a file shown with the file's numbers). */
  @JvmField val LINE_NUMBER_CONVERTOR: Key<java.util.function.IntUnaryOperator> = Key.create("Diff.LineNumberConvertor")
}
