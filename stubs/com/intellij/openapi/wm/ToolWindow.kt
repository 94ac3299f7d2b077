// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindow (implemented by standin.ide.ToolWindowImpl).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.Icon
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val project: Project
  val contentManager: ContentManager
  /** The tool window's panel (its selected content's component). */
  val component: JComponent
  val isVisible: Boolean
  val isActive: Boolean
  var isAvailable: Boolean
  var title: String?
  var stripeTitle: String
  val anchor: ToolWindowAnchor
  val disposable: Disposable

  fun show() = show(null)

  fun show(runnable: Runnable?)

  fun hide() = hide(null)

  fun hide(runnable: Runnable?)

  fun activate(runnable: Runnable?)

  fun activate(runnable: Runnable?, autoFocusContents: Boolean) = activate(runnable)

  fun setIcon(icon: Icon)

  /** Actions shown as buttons in the tool window's title. */
  fun setTitleActions(actions: List<AnAction>) {}

  fun setAvailable(available: Boolean, runnable: Runnable?) {
    isAvailable = available
    runnable?.run()
  }
}
