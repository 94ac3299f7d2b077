// Stand-in for the host IDE's floating code toolbar (com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar):
// the stand-in IDE shows none over its editors, so no editor has one; it keeps whether showing it is
// held off for now.
package com.intellij.ui.codeFloatingToolbar

import com.intellij.openapi.editor.Editor

class CodeFloatingToolbar private constructor() {
  fun scheduleHide() {}

  companion object {
    @Volatile private var temporarilyDisabled = false

    @JvmStatic fun getToolbar(editor: Editor?): CodeFloatingToolbar? = null

    @JvmStatic fun isTemporarilyDisabled(): Boolean = temporarilyDisabled

    /** Holds off (true) or allows again (false) showing the toolbar. */
    @JvmStatic fun temporarilyDisable(disable: Boolean) {
      temporarilyDisabled = disable
    }
  }
}
