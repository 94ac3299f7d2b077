// Stand-in for the host IDE's floating code toolbar (com.intellij.ui.codeFloatingToolbar.CodeFloatingToolbar):
// the stand-in IDE shows none over its editors, so no editor has one.
package com.intellij.ui.codeFloatingToolbar

import com.intellij.openapi.editor.Editor

class CodeFloatingToolbar private constructor() {
  fun scheduleHide() {}

  companion object {
    @JvmStatic fun getToolbar(editor: Editor?): CodeFloatingToolbar? = null
  }
}
