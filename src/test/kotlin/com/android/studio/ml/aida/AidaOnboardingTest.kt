package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaSimplifiedOnboardingPage1
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaSimplifiedOnboardingPage2
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The first-party model's onboarding pages: the user goes on from the first only once signed in and the terms accepted. */
class AidaOnboardingTest {
  @Test
  fun `the sign-in page lets the user go on only when signed in with the terms accepted`() {
    TestIde.withProject { project ->
      val onboarding = ModelProvider.getProviderById(AidaModelProvider.ID)!!.createOnboardingProvider(project)
      assertEquals(2, onboarding.pageCount)
      val page = onboarding.createPage(0, project) as AidaSimplifiedOnboardingPage1
      assertTrue(onboarding.createPage(1, project) is AidaSimplifiedOnboardingPage2)
      Authenticator.current().logOut()
      try {
        page.userAcceptedTerms.value = true
        runBlocking { delay(200) }
        assertFalse(page.canNavigateForward.value, "terms accepted but signed out")
        Authenticator.current().logIn()
        runBlocking { withTimeout(30_000) { page.canNavigateForward.first { it } } }
        page.reset()
        runBlocking { withTimeout(30_000) { page.canNavigateForward.first { !it } } }
      } finally {
        page.onNavigateAway()
        Authenticator.current().logOut()
      }
    }
  }
}
