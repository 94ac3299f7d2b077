/*
 * Checks when the welcome tour runs, using the same setup: the code-assist URL points at a local
 * ModelServer and the test IDE is restarted while signed out. gotItTooltipsShown is reset to
 * false, and the test then signs in and waits for ONBOARDED and for the flag to turn true. It then
 * shows the "aiplugin.statusbar" hint once, confirms it can no longer show, runs the
 * "aiplugin.gotItTour" action, and expects the flag to be set and the hint to be able to show
 * again. The finally block signs out and restores or clears the URL property.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.ui.GotItTooltip
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The welcome tour starts once, when the user is first onboarded; its action runs it again, with the hints shown before. */
class WelcomeTourTest {
  /**
   * Polls up to 100 times, 50 ms apart, on the calling thread, and returns without failing; the
   * assertTrue after each call is what reports a timeout.
   */
  private fun waitFor(condition: () -> Boolean) {
    repeat(100) { if (condition()) return; Thread.sleep(50) }
  }

  @Test
  fun `the tour runs once after onboarding and again from its action`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        Authenticator.current().logOut()
        TestIde.restart()
        val settings = AiPluginSettingsProvider.getInstance()
        // Resetting the flag makes its change to true a sign that the tour ran during this test.
        settings.gotItTooltipsShown = false
        val state = AiPluginOnboardingState.getInstance()
        Authenticator.current().logIn()
        runBlocking { withTimeout(30_000) { state.currentState.first { it == OnboardingState.State.ONBOARDED } } }
        waitFor { settings.gotItTooltipsShown }
        assertTrue(settings.gotItTooltipsShown, "the tour ran after onboarding")

        // A hint of the tour, once shown, is not shown again until the action starts the tour anew.
        SwingUtilities.invokeAndWait { GotItTooltip("aiplugin.statusbar", "").show(JPanel(), GotItTooltip.TOP_MIDDLE) }
        // A new tooltip with the same id reports that it cannot show, so the shown state belongs
        // to the id and not to the instance.
        assertFalse(GotItTooltip("aiplugin.statusbar", "").canShow())
        val action = ActionManager.getInstance().getAction("aiplugin.gotItTour")!!
        // The event has an empty data context, so the action runs without a project or editor.
        action.actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext.EMPTY_CONTEXT))
        waitFor { settings.gotItTooltipsShown }
        assertTrue(settings.gotItTooltipsShown, "the action ran the tour again")
        // Running the tour again allows the earlier hint to show again.
        assertTrue(GotItTooltip("aiplugin.statusbar", "").canShow(), "the hint shown before may show again")
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
