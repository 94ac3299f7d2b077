package com.google.cloud.tools.intellij.hats

import com.intellij.ide.util.PropertiesComponent

/** Numbers the survey sessions of this installation; the count is kept across restarts. */
class HatsSessionIndex {
  private var index = 0L

  fun restorePersistedIndex() {
    index = PropertiesComponent.getInstance().getValue(KEY)?.toLongOrNull() ?: 0L
  }

  /** The next session's index. */
  fun generateHatsSessionIndex(): String {
    index++
    PropertiesComponent.getInstance().setValue(KEY, index.toString())
    return index.toString()
  }

  private companion object {
    const val KEY = "hats.session.index"
  }
}
