/*
 * Checks that listing chat sessions records "cloudcode.aipp.chatSession" usage events only while
 * tracking is opted in and the admin-block system property is unset. listChats counts the recorded
 * events before and after a single availableSessions call and returns the difference, so events
 * from earlier work are not counted. The test signs in, switches the preference and the property
 * in turn, and its finally block clears the property, turns tracking off and signs out again.
 */
package com.google.tools.intellij.aiplugin.analytics

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.history.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testsupport.TestIde

class AiPluginMetricsReporterTest {
  @Test
  fun `the chat's usage events reach the usage tracker through the code-assist reporter only while the user has opted in and no admin blocks it`() {
    TestIde.withProject { project ->
      Authenticator.current().logIn()
      val tracking = UsageTrackingManagementService.getInstance()
      val sent = UsageTrackerService.getInstance().sentEvents
      fun listChats(): Int {
        val before = sent.count { it.name == "cloudcode.aipp.chatSession" }
        SessionManager.getInstance(project).availableSessions(SessionManager.User.Authenticated(Authenticator.current().loggedInUser!!), ResponseMode.Chat)
        return sent.count { it.name == "cloudcode.aipp.chatSession" } - before
      }
      try {
        // Waits, in 20 ms steps for up to 30 s, until AiCodeModelProvider is the active provider,
        // so that the zero count below comes from the settings and not from a provider that is not
        // active yet.
        runBlocking { withTimeout(30_000) { while (ActiveModelProvider.getInstance().modelProvider.value !is AiCodeModelProvider) delay(20) } }
        tracking.setTrackingPreference(false)
        assertEquals(0, listChats())

        tracking.setTrackingPreference(true)
        assertEquals(1, listChats())

        // The preference is still true here, so a count of 0 shows that the admin block overrides
        // the user's opt-in.
        System.setProperty(UsageTrackerService.ADMIN_BLOCK_PROPERTY, "true")
        assertEquals(0, listChats())
      } finally {
        System.clearProperty(UsageTrackerService.ADMIN_BLOCK_PROPERTY)
        tracking.setTrackingPreference(false)
        Authenticator.current().logOut()
      }
    }
  }
}
