// Stand-in for the IntelliJ Platform's com.intellij.ui.content.Content: a tab of a tool window.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon
import javax.swing.JComponent

class Content(var component: JComponent, var displayName: String?, val isLockable: Boolean) : UserDataHolderBase() {
  /**
   * Copied once here; unlike the platform, an unset tab name doesn't follow later displayName
   * changes.
   */
  var tabName: String? = displayName
  var description: String? = null
  var icon: Icon? = null
  var isCloseable: Boolean = true
  var isPinned: Boolean = false
  var preferredFocusableComponent: JComponent? = null
  var manager: ContentManager? = null
  private var disposer: Disposable? = null

  fun setDisposer(disposer: Disposable) {
    this.disposer = disposer
  }

  fun getDisposer(): Disposable? = disposer

  fun release() {
    disposer?.let { Disposer.dispose(it) }
  }
}
