// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.BoundConfigurable: a settings page whose form
// (a UI DSL DialogPanel) does the apply, reset and is-modified.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : Configurable {
  private var panel: DialogPanel? = null

  /** Lives while the page's form does. */
  protected var disposable: Disposable? = null
    private set

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun getHelpTopic(): String? = helpTopic

  override fun createComponent(): JComponent {
    disposable = Disposer.newDisposable("settings page $displayName")
    return createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
