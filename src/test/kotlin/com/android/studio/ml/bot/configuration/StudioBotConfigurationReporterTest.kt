/*
 * Checks that changing the sharing mode emits a configuration usage event only while tracking
 * consent is on. With consent off, two changes are made and a fixed 300 ms wait allows any late
 * event before the count is compared. With consent on, one change is made and the count is polled
 * until it rises. Consent is switched off again at the end.
 */
package com.android.studio.ml.bot.configuration

import com.google.tools.intellij.aiplugin.analytics.UsageTrackerService
import com.google.tools.intellij.aiplugin.analytics.UsageTrackingManagementService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** Configuration telemetry goes out only while the user has opted in to sharing usage data. */
class StudioBotConfigurationReporterTest {
  private fun configurationEvents() = UsageTrackerService.getInstance().sentEvents.count { it.name == "configuration" }

  private fun waitFor(condition: () -> Boolean) {
    // Polls up to 50 times at 50 ms, about 2.5 seconds, and returns quietly on timeout; the
    // assertion after it reports the failure.
    repeat(50) { if (condition()) return; Thread.sleep(50) }
  }

  @Test
  fun `a setting change is reported only with the user's consent`() {
    TestIde.withProject { _ ->
      val settings = StudioBotAppSettings.getInstance()
      val consent = UsageTrackingManagementService.getInstance()

      consent.setTrackingPreference(false)
      val before = configurationEvents()
      settings.setContextSharingMode(ContextSharingMode.NeverShare)
      // Two changes ensure at least one real change of mode, whatever mode was set before.
      settings.setContextSharingMode(ContextSharingMode.AlwaysShare)
      Thread.sleep(300)
      assertEquals(before, configurationEvents())

      consent.setTrackingPreference(true)
      settings.setContextSharingMode(ContextSharingMode.NeverShare)
      waitFor { configurationEvents() > before }
      assertTrue(configurationEvents() > before)
      consent.setTrackingPreference(false)
    }
  }
}
