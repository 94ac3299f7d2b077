/*
 * Checks which screen the chat tool window shows, using the same setup: the code-assist URL points
 * at a local ModelServer and the test IDE is restarted while signed out. A project is opened
 * through StandInIde, and the test waits on the tool window's screen machine first for an
 * Onboarder screen, then, after sign-in, for a Timeline screen. The finally block signs out and
 * restores or clears the URL property.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.ide.StandInIde
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The chat tool window shows the code-assist onboarding while signed out and the timeline once the user is onboarded. */
class ChatOnboardingFlowTest {
  @Test
  fun `the tool window goes from the sign-in page to the timeline`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        Authenticator.current().logOut()
        TestIde.restart()
        val project = StandInIde.openProject(TestIde.projectDir())
        // The screen machine has to exist once the project is open; !! fails the test otherwise.
        val machine = ComposeChatToolWindowController.getInstance(project).screenMachine!!
        // Waits for the first screen that is an Onboarder, for at most 30 s.
        val onboarding = runBlocking { withTimeout(30_000) { machine.currentScreen.first { it is NavDestination.Onboarder } } }
        assertTrue((onboarding as NavDestination.Onboarder).onboarder is AiPluginModelOnboarder)

        // What the sign-in page's button does.
        Authenticator.current().logIn()
        val timeline = runBlocking { withTimeout(30_000) { machine.currentScreen.first { it is NavDestination.Timeline } } }
        // The timeline is bound to the code-assist model provider.
        assertTrue((timeline as NavDestination.Timeline).modelProvider is AiCodeModelProvider)
        // Closes the project inside the try block, so a failed assertion above leaves it open.
        StandInIde.closeProject(project)
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
