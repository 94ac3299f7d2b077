// Stand-in for the IntelliJ Platform's com.intellij.diff.util.DiffUserDataKeysEx (the called keys).
package com.intellij.diff.util

import com.intellij.openapi.util.Key

object DiffUserDataKeysEx {
  /** Whether the viewer leaves out the titles above its editors. */
  @JvmField val EDITORS_HIDE_TITLE: Key<Boolean> = Key.create("Diff.EditorsHideTitle")
}
