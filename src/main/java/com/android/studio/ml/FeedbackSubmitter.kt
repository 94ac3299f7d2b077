package com.android.studio.ml

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.Messages
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.time.Instant

/** Takes the user's feedback on the assistant; here it is kept in the log folder (feedback.txt). */
@Service(Service.Level.APP)
class FeedbackSubmitter {
  fun showFeedbackDialog() {
    val text = Messages.showInputDialog(null, "Describe what happened:", "Send Feedback", null) ?: return
    if (text.isBlank()) return
    val file = PathManager.getLogPath().let { java.nio.file.Path.of(it, "feedback.txt") }
    Files.createDirectories(file.parent)
    Files.writeString(file, "${Instant.now()}: $text\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }

  companion object {
    @JvmStatic fun getInstance(): FeedbackSubmitter = service()
  }
}
