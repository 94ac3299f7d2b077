/*
 * Runs first-party onboarding against a local model server that stands in for the AiCode endpoint.
 * The endpoint URL is set as a system property before a restart, so the restarted onboarding
 * controller talks to that server. The test follows the controller's session state through
 * log-out, log-in and log-out again, and checks the free-tier user info. It also checks that
 * setting up a cloud project fails for that user. The finally block logs out and restores the
 * property, so later tests see the endpoint as it was.
 */
package com.android.studio.ml.onboarding

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.google.cloud.tools.intellij.project.CloudProject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** First-party account onboarding: a signed-in consumer is resolved to the server's free tier; an enterprise project is refused. */
class StudioModelsOnboardingTest {
  @Test
  fun `a signed-in user is onboarded as a free-tier consumer and cannot set up an enterprise project`() {
    TestIde.application()
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        // Logging out before the restart makes the controller start without a user.
        Authenticator.current().logOut()
        TestIde.restart()
        val controller = StudioModelsOnboardingController.getInstance()
        // Each wait takes the first matching session state, or fails after 30 seconds.
        runBlocking { withTimeout(30_000) { controller.sessionState.first { it is GeminiUserSessionState.Incomplete } } }
        // Without a signed-in user the provider holds no user info.
        assertNull(GeminiUserInfoProvider.current().userInfo.value)

        Authenticator.current().logIn()
        val complete = runBlocking { withTimeout(30_000) { controller.sessionState.first { it is GeminiUserSessionState.Complete } } }
        val userInfo = (complete as GeminiUserSessionState.Complete).userInfo
        // The Complete state carries the resolved user info, which must be of the free tier.
        assertTrue(GeminiUserInfo.isFreeTier(userInfo), "$userInfo")
        // The provider's user info is updated on its own, so the test waits for a non-null value
        // rather than reading it at once.
        val provided = runBlocking { withTimeout(30_000) { GeminiUserInfoProvider.current().userInfo.first { it != null } } }
        assertEquals("free-tier", provided?.tierId)

        // CloudProject("my-project") stands for an enterprise project; a free-tier consumer is
        // expected to get a Failure result.
        val result = runBlocking { GcpSelectionManager.getInstance().setupProject(userInfo.authorizedUser, CloudProject("my-project")) }
        assertTrue(result is GcpSelectionManager.SetupResult.Failure, "$result")

        // Logging out again must bring the session back to Incomplete.
        Authenticator.current().logOut()
        runBlocking { withTimeout(30_000) { controller.sessionState.first { it is GeminiUserSessionState.Incomplete } } }
      } finally {
        Authenticator.current().logOut()
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
