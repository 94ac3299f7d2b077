// Stand-in for the IntelliJ Platform's com.intellij.diff.actions.impl.SetEditorSettingsAction: the
// viewer's editor settings menu (here: soft wraps of its text).
package com.intellij.diff.actions.impl

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

class SetEditorSettingsAction(private val onToggleWraps: () -> Unit) : DumbAwareAction("Soft-Wrap") {
  override fun actionPerformed(e: AnActionEvent) = onToggleWraps()
}
