/*
 * Exercises FeedbackDialog on the Swing thread. onEdt runs a block there and returns its result,
 * and the local waitFor polls a condition on that thread. Each dialog is given two attachments,
 * and only the log attachment is marked as included. Sent reports are read back as the lines of
 * the feedback service's reports file, and only lines added after the test starts are considered.
 */
package com.google.tools.intellij.aiplugin.feedback

import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.intellij.openapi.diagnostic.Attachment
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The feedback dialog sends a described report with the attachments the user kept; an administrator's block stops it. */
class FeedbackDialogTest {
  /**
   * result is held in a nullable variable because invokeAndWait returns nothing; the unchecked
   * cast lets T itself be a nullable type.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  private fun dialog() = onEdt {
    FeedbackDialog(
      descriptionPlaceholderText = "Describe what happened",
      descriptionPrefixTag = "[diff]",
      getAttachments = { listOf(Attachment("logs/idea.log", "a log line").apply { isIncluded = true }, Attachment("secret.txt", "private")) },
      title = "Send Feedback",
    )
  }

  /**
   * Tries up to 100 times, 50 ms apart (about 5 s), and returns quietly on timeout, so the
   * assertion that follows is what fails.
   */
  private fun waitFor(condition: () -> Boolean) {
    repeat(100) { if (onEdt(condition)) return; Thread.sleep(50) }
  }

  @Test
  fun `a described report is sent with the kept attachments only`() {
    TestIde.withProject { _ ->
      val reports = AiPluginFeedbackService.getInstance().reportsFile()
      // The line count taken before sending is 0 when the file does not exist yet, so only a newly
      // written line meets the wait below.
      val before = if (Files.exists(reports)) Files.readAllLines(reports).size else 0
      val dialog = dialog()
      waitFor { dialog.isOKActionEnabled }
      // A short label, which leaves the dialog's width to its error line.
      assertEquals("Send", dialog.okButtonText)

      onEdt { dialog.clickOk() }
      // With an empty description, clicking OK records one error instead of sending.
      assertEquals(1, dialog.errors.size, "a description is required")

      onEdt { dialog.feedbackDialogPanel.description = "The answer was cut off" }
      onEdt { dialog.clickOk() }
      waitFor { Files.exists(reports) && Files.readAllLines(reports).size > before }
      val report = Files.readAllLines(reports).last()
      // The stored description is the prefix tag, a space, and the text the user entered.
      assertTrue(report.contains("\"description\":\"[diff] The answer was cut off\""), report)
      assertTrue(report.contains("a log line"), report)
      assertFalse(report.contains("private"), report)
      assertFalse(report.contains("\"email\""), "no address without consent: $report")
    }
  }

  @Test
  fun `feedback cannot be sent while the administrator blocks it`() {
    TestIde.withProject { _ ->
      System.setProperty(UsageTrackerService.ADMIN_BLOCK_PROPERTY, "true")
      try {
        val dialog = dialog()
        // A fixed half-second wait is used because the expected state is disabled, so there is no
        // change to poll for.
        Thread.sleep(500)
        assertFalse(onEdt { dialog.isOKActionEnabled })
      } finally {
        System.clearProperty(UsageTrackerService.ADMIN_BLOCK_PROPERTY)
      }
    }
  }
}
