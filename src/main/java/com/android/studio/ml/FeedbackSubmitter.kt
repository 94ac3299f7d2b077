package com.android.studio.ml

import com.google.tools.intellij.aiplugin.feedback.FeedbackDialog
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import java.nio.file.Files
import java.nio.file.Path

/** Takes the user's feedback on the assistant through the feedback dialog (FeedbackDialog). */
@Service(Service.Level.APP)
class FeedbackSubmitter {
  /** Opens the feedback dialog; [descriptionPrefix] tags the description the user writes. */
  fun showFeedbackDialog(descriptionPrefix: String? = null) {
    FeedbackDialog(
      descriptionPlaceholderText = "Describe what happened",
      descriptionPrefixTag = descriptionPrefix,
      getAttachments = { listOfNotNull(logAttachment()) },
      title = "Send Feedback",
    ).show()
  }

  /** The IDE's log, offered (not included until the user checks it). */
  private fun logAttachment(): Attachment? {
    val log = Path.of(PathManager.getLogPath(), "idea.log")
    return if (Files.isRegularFile(log)) Attachment("idea.log", Files.readString(log).takeLast(100_000)) else null
  }

  companion object {
    @JvmStatic fun getInstance(): FeedbackSubmitter = service()
  }
}
