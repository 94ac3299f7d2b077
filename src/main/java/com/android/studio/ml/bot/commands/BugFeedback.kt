/*
 * Opens the feedback dialog through the shared feedback submitter instance.
 */
package com.android.studio.ml.bot.commands

import com.android.studio.ml.FeedbackSubmitter

internal fun Environment.showBugFeedback() {
  FeedbackSubmitter.getInstance().showFeedbackDialog()
}
