package com.android.studio.ml.completion

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/** The status line at the top of the widget's popup; choosing it does nothing. */
open class StatusDescriptionElement(detailedStatus: String) : DumbAwareAction(detailedStatus) {
  override fun actionPerformed(e: AnActionEvent) {}
}
