/*
 * Checks the tier badge carried in the timeline state. With the account endpoint pointed at
 * ModelServer, logging in must fill the badge with the user's tier name and upgrade target, and
 * logging out must empty it again. awaitBadge watches the controller's UI state, skips states that
 * are not timelines, and waits up to 30 seconds for a badge meeting the condition.
 */
package com.google.studiobot.controller

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.google.studiobot.controller.TrajectoryTimelineControllerTest.Companion.withController
import com.google.studiobot.ui.TierBadgeUiState
import com.google.studiobot.ui.TrajectoryUiState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The tier badge beside the model picker: the signed-in user's tier, gone when signed out. */
class TierBadgeTest {
  @Test
  fun `the signed-in user's tier shows beside the selected model`() {
    ModelServer().start().use { server ->
      // The account service is the stand-in server (read when the IDE boots).
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      TestIde.withProject { project ->
        Authenticator.current().logIn()
        // The finally signs out even when an assertion fails, so the next test starts signed out.
        try {
          withController(project, server) { controller ->
            val badge = controller.awaitBadge { it.tierName != null }
            val userInfo = GeminiUserInfoProvider.current().userInfo.value!!
            // The account served by ModelServer is on the free tier.
            assertTrue(GeminiUserInfo.isFreeTier(userInfo), "$userInfo")
            assertEquals(userInfo.tierName, badge.tierName)
            assertEquals("https://one.google.com/about/plans", badge.upgradeUrl)

            Authenticator.current().logOut()
            // Signing out must clear the tier name from the badge.
            controller.awaitBadge { it.tierName == null }
          }
        } finally {
          Authenticator.current().logOut()
        }
      }
    }
  }

  /**
   * Non-timeline states map to null and are dropped; first(condition) suspends until a badge
   * matches.
   */
  private suspend fun TrajectoryTimelineController.awaitBadge(condition: (TierBadgeUiState) -> Boolean): TierBadgeUiState =
    withTimeout(30.seconds) { uiState.mapNotNull { (it as? TrajectoryUiState.Timeline)?.tierBadgeUiState }.first(condition) }
}
