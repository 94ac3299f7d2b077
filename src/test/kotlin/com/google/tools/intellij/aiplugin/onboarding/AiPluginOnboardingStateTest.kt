/*
 * Points the code-assist endpoint at a local ModelServer through a system property, restarts the
 * test IDE while signed out, and follows AiPluginOnboardingState through sign-in and sign-out.
 * waitFor suspends on the state's flow until it emits the expected value, for at most 30 s. While
 * onboarded, the test reads the user tier, the project id and the onboarding-completed setting.
 * The finally block signs out and restores the URL property, or clears it if it was unset.
 */
package com.google.tools.intellij.aiplugin.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** Account onboarding: signed out, then signed in and onboarded to the free tier by the server, then signed out again. */
class AiPluginOnboardingStateTest {
  /**
   * Because first() waits for a matching emission, a state that is already current is accepted
   * only if the flow replays it.
   */
  private fun waitFor(state: AiPluginOnboardingState, expected: OnboardingState.State) =
    runBlocking { withTimeout(30_000) { state.currentState.first { it == expected } } }

  @Test
  fun `onboarding follows sign-in and the server's free tier`() {
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        // Signs out before the restart, so the restarted services begin in the signed-out state.
        Authenticator.current().logOut()
        TestIde.restart()
        val state = AiPluginOnboardingState.getInstance()
        waitFor(state, OnboardingState.State.ONBOARDING)
        assertEquals("Signed out", state.getStatusBarDescription())

        Authenticator.current().logIn()
        waitFor(state, OnboardingState.State.ONBOARDED)
        // The cast fails unless the tier service has already reached Ready.
        val tier = UserTierService.getInstance().currentState.value as UserTierService.State.Ready
        assertEquals("free-tier", tier.currentUserTier.id)
        // The project id is the one the server assigns for the free tier, checked by its prefix.
        assertTrue(service<CaicProjectService>().getCaicProjectId()!!.startsWith("standin-free-"))
        // While onboarded there is no status bar text, in contrast to "Signed out" before and
        // after.
        assertNull(state.getStatusBarDescription())
        assertTrue(StudioBotAppSettings.getInstance().isOnboardingCompleted.value)

        Authenticator.current().logOut()
        waitFor(state, OnboardingState.State.ONBOARDING)
        assertEquals("Signed out", state.getStatusBarDescription())
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
