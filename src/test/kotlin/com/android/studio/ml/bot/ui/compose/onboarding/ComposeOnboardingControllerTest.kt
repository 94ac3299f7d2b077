/*
 * Checks the onboarding controller's page navigation with a two-page fake provider. The controller
 * reads the provider from a state flow and publishes its state, and `Available` carries the
 * current page index. Going back on the first page and going forward on the last page both keep
 * the index in range. Leaving a page calls that page's `onNavigateAway`. Going forward on the last
 * page marks onboarding complete, and signing out takes the controller back to page 0.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState.Available
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde

/** The onboarding wizard's rules: Next and Back within the pages, Finish completes it, signing out starts it over. */
class ComposeOnboardingControllerTest {
  /**
   * `leftTimes` counts the calls to `onNavigateAway`; forward navigation is always allowed.
   */
  private class Page(val index: Int) : OnboardingProvider.OnboardingPage {
    var leftTimes = 0
    override val canNavigateForward = MutableStateFlow(true)

    @Composable override fun ComposePageContent(modifier: Modifier) {}

    override fun onNavigateAway() {
      leftTimes++
    }
  }

  private class Provider : OnboardingProvider {
    /**
     * `createPage` returns these same instances, so the test can read their counters.
     */
    val pages = listOf(Page(0), Page(1))
    var completed = false
    override val pageCount = pages.size

    override fun createPage(index: Int, project: Project): OnboardingProvider.OnboardingPage = pages[index]

    override val onboardingState =
      object : OnboardingState {
        override val currentState = MutableStateFlow(OnboardingState.State.ONBOARDING)
        override val restartOnboarding = MutableSharedFlow<Unit>()

        // Sets the flag the test checks after the last page's Next.
        override fun setUserHasCompletedOnboarding() {
          completed = true
        }

        override fun setUserHasNotCompletedOnboarding() {}

        override fun clearOnboardingRelatedSettings(project: Project) {}
      }
  }

  @Test
  fun `pages go forward and back, the last page's Next completes the onboarding, and signing out restarts it`() {
    TestIde.withProject { project ->
      val authenticator = Authenticator.current()
      // Signing in first lets the controller become `Available`; signing out later is what
      // restarts it.
      authenticator.logIn()
      val provider = Provider()
      // The same dispatcher is passed for both dispatcher parameters.
      val controller = ComposeOnboardingControllerImpl(project, MutableStateFlow(provider), authenticator, Dispatchers.Default, Dispatchers.Default)
      try {
        runBlocking {
          // `page()` is null whenever the state is not `Available`.
          fun page() = (controller.state.value as? Available)?.currentPage
          withTimeout(30_000) { controller.state.first { it is Available } }
          // Back on the first page keeps the index at 0.
          controller.goBack()
          assertEquals(0, page())
          // Forward moves to page 1 and calls `onNavigateAway` on page 0 once.
          controller.goForward()
          assertEquals(1, page())
          assertEquals(1, provider.pages[0].leftTimes)
          // Forward on the last page keeps the index at 1, completes onboarding, and calls
          // `onNavigateAway` on page 1 once.
          controller.goForward()
          assertEquals(1, page())
          assertTrue(provider.completed)
          assertEquals(1, provider.pages[1].leftTimes)

          authenticator.logOut()
          // After signing out, the controller must come back to page 0.
          withTimeout(30_000) { controller.state.first { (it as? Available)?.currentPage == 0 } }
        }
      } finally {
        // The controller is disposed and the user signed out even when an assertion fails.
        controller.dispose()
        authenticator.logOut()
      }
    }
  }
}
