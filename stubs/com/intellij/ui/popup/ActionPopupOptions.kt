// Stand-in for the IntelliJ Platform's com.intellij.ui.popup.ActionPopupOptions: how an action popup
// shows its items (only what the stand-in popup uses is kept).
package com.intellij.ui.popup

class ActionPopupOptions private constructor(val showNumbers: Boolean, val showDisabledActions: Boolean) {
  companion object {
    @JvmStatic
    fun create(
      showNumbers: Boolean,
      useAlphaAsNumbers: Boolean,
      showDisabledActions: Boolean,
      honorActionMnemonics: Boolean,
      maxRowCount: Int,
      autoSelection: Boolean,
      preselectCondition: Any?,
    ): ActionPopupOptions = ActionPopupOptions(showNumbers, showDisabledActions)
  }
}
