/*
 * Checks the quota view against a local ModelServer whose free-tier request limit is set to "4"
 * through a system property. After a restart and sign-in as a free-tier user, one generate request
 * is sent and the quota service is refreshed. The controller's buckets then show the request as 1
 * of 4, which is "25% used". The controller is registered for quota UI, but it declines a
 * free-tier consumer. The finally block signs out, clears the limit property, and restores or
 * clears the URL property.
 */
package com.google.tools.intellij.aiplugin.quota

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.android.studio.ml.modelproviders.gemini.QuotaUiController
import com.google.gca.aicode.content
import com.google.gca.aicode.generateContentRequest
import com.google.gca.aicode.part
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.modelserver.CodeAssistProtocol
import standin.modelserver.ModelServer
import testsupport.TestIde

/** The quota view follows the server's count of the user's requests; a free-tier consumer gets no enterprise quota panel. */
class UserQuotaUiControllerTest {
  @Test
  fun `quota buckets follow the requests sent and are shown to enterprise users only`() {
    TestIde.application()
    // The limit is set before the server starts.
    System.setProperty(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY, "4")
    ModelServer().start().use { server ->
      val previousUrl = System.getProperty(AiCodeEndpoint.URL_PROPERTY)
      System.setProperty(AiCodeEndpoint.URL_PROPERTY, server.baseUrl)
      try {
        Authenticator.current().logOut()
        TestIde.restart()
        Authenticator.current().logIn()
        // Waits for the user info to load after sign-in, so the free-tier check reads a real
        // value.
        runBlocking { withTimeout(30_000) { GeminiUserInfoProvider.current().userInfo.first { it != null } } }
        assertTrue(GeminiUserInfo.isFreeTier(GeminiUserInfoProvider.current().userInfo.value))

        // One request with a single user text part; toList collects the whole stream, so the
        // request has completed before the refresh.
        val request = generateContentRequest { contents += content { role = "user"; parts += part { text = "Hello" } } }
        runBlocking { AiCodeEndpoint.getInstance().generationService.streamGenerateContent(request).toList() }
        // The refresh makes the quota service read the new request count from the server.
        runBlocking { UserQuotaService.getInstance().refresh() }

        val controller = UserQuotaUiController()
        // Waits for the first non-empty list of buckets, for at most 30 s.
        val buckets = runBlocking { withTimeout(30_000) { controller.quotaBuckets.first { it.isNotEmpty() } } }
        assertEquals("Stand-in model", buckets.single().modelDisplayName)
        // One request out of a limit of 4 gives 25%.
        assertEquals("25% used", buckets.single().consumedPercentText)
        assertTrue(controller.getUpgradeState(true, UserTierUpgradeEvent.UpgradeFlow.TIER_CHIP).message.isNotBlank())

        assertFalse(controller.canHandle(), "a free-tier consumer has no enterprise quota")
        assertTrue(QuotaUiController.EP_NAME.extensionList.any { it is UserQuotaUiController })
        // The controller is registered under the extension point and declines through canHandle,
        // and getInstance returns null.
        assertNull(QuotaUiController.getInstance())
      } finally {
        Authenticator.current().logOut()
        System.clearProperty(CodeAssistProtocol.FREE_TIER_REQUESTS_PROPERTY)
        previousUrl?.let { System.setProperty(AiCodeEndpoint.URL_PROPERTY, it) } ?: System.clearProperty(AiCodeEndpoint.URL_PROPERTY)
      }
    }
  }
}
