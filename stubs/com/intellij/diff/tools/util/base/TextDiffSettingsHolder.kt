// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.base.TextDiffSettingsHolder:
// the text diff settings a request may carry (under TextDiffSettings.KEY) for its viewer.
package com.intellij.diff.tools.util.base

import com.intellij.openapi.util.Key

object TextDiffSettingsHolder {
  class TextDiffSettings {
    /** Whether unchanged lines far from a change are shown. */
    var expandByDefault: Boolean = true

    /** How many unchanged lines stay shown around a change when the rest is left out. */
    var contextRange: Int = 4

    companion object {
      @JvmField val KEY: Key<TextDiffSettings> = Key.create("TextDiffSettings")
    }
  }
}
