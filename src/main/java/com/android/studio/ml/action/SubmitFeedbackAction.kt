package com.android.studio.ml.action

import com.android.studio.ml.FeedbackSubmitter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the feedback dialog (offered with errors of the model). */
class SubmitFeedbackAction(private val descriptionPrefix: String? = null) : AnAction("Send Feedback") {
  override fun actionPerformed(e: AnActionEvent) = FeedbackSubmitter.getInstance().showFeedbackDialog(descriptionPrefix)
}
