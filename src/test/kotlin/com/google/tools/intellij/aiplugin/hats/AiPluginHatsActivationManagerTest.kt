/*
 * Checks when the survey prompt is shown by counting sent notifications that carry its title,
 * compared with a count taken at the start of the test. useOnDays records one "chat.response"
 * action per call, each under a fixed UTC clock. The clocks are two days apart, so three calls
 * fall on days 0, 2 and 4 after the start.
 */
package com.google.tools.intellij.aiplugin.hats

import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import com.intellij.notification.Notifications
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The survey prompt comes after use on three different days, only with the user's opt-in, at most every 60 days. */
class AiPluginHatsActivationManagerTest {
  private fun surveys() = Notifications.Bus.sent.count { it.first.title == "Help improve the assistant" }

  private fun useOnDays(manager: AiPluginHatsActivationManager, start: Instant, days: Int) = runBlocking {
    // With days = 3, the clocks are start + 0, start + 2 and start + 4 days.
    repeat(days) { day -> manager.recordAction("chat.response", null, Clock.fixed(start.plus(day * 2L, ChronoUnit.DAYS), ZoneOffset.UTC)) }
  }

  @Test
  fun `the survey is offered only to users who opted in`() {
    TestIde.withProject { _ ->
      val manager = AiPluginHatsActivationManager.getInstance()
      val start = Instant.parse("2030-01-01T10:00:00Z")
      val before = surveys()

      UsageTrackingManagementService.getInstance().setTrackingPreference(false)
      // Four days of use while opted out produce no survey.
      useOnDays(manager, start, 4)
      assertEquals(before, surveys())

      UsageTrackingManagementService.getInstance().setTrackingPreference(true)
      // These uses fall on days 10, 12 and 14, three different days, and produce exactly one
      // survey.
      useOnDays(manager, start.plus(10, ChronoUnit.DAYS), 3)
      assertEquals(before + 1, surveys())

      // These uses fall on days 20, 22 and 24, which are within 60 days of the survey just shown.
      useOnDays(manager, start.plus(20, ChronoUnit.DAYS), 3)
      assertEquals(before + 1, surveys(), "not again within 60 days")
      // Turns tracking off again so the opt-in does not carry past this test.
      UsageTrackingManagementService.getInstance().setTrackingPreference(false)
    }
  }
}
