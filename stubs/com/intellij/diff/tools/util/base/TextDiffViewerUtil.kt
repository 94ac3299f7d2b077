// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.base.TextDiffViewerUtil (the
// called toolbar action).
package com.intellij.diff.tools.util.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

object TextDiffViewerUtil {
  /** Shows only the changed lines with some context, or the whole texts. */
  class ToggleExpandByDefaultAction(private val onToggle: () -> Unit) : DumbAwareAction("Collapse Unchanged Fragments") {
    override fun actionPerformed(e: AnActionEvent) = onToggle()
  }
}
