package com.google.tools.intellij.aiplugin.feedback

import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Takes the user's feedback reports. There is no feedback backend here: a report is appended to
 * the log folder's `feedback-reports.jsonl`. An administrator who blocks telemetry blocks feedback too.
 */
@Service(Service.Level.APP)
class AiPluginFeedbackService {
  /** Whether sending feedback is blocked (by the administrator's telemetry policy). */
  fun feedbackBlockEnabled(): Boolean = UsageTrackerService.getInstance().isAdminTelemetryBlocked

  /** Sends [report] (as FeedbackSerializerService made it). */
  fun submitFeedbackReport(report: ByteArray) {
    check(!feedbackBlockEnabled()) { "Feedback is blocked by the administrator" }
    val file = reportsFile()
    Files.createDirectories(file.parent)
    Files.write(file, report + '\n'.code.toByte(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }

  fun reportsFile(): Path = Path.of(PathManager.getLogPath(), "feedback-reports.jsonl")

  companion object {
    @JvmStatic fun getInstance(): AiPluginFeedbackService = service()
  }
}
