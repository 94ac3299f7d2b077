/*
 * Drives the first-party onboarding through its real Compose UI, drawn off screen in an
 * ImageComposeScene. The test clicks nodes it finds by text or test tag and waits on state flows.
 * It starts from a signed-out user, onboarding not done and context sharing unknown. On each page
 * it checks that the forward button is enabled only once that page's condition holds. Finally it
 * checks that Finish hands the chat tool window over to the provider's timeline.
 */
package com.android.studio.ml.aida

import androidx.compose.ui.ImageComposeScene
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.ComposeChatToolWindowController
import com.android.studio.ml.bot.ui.compose.onboarding.ChatOnboarding
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl.ComposeOnboardingState.Available
import com.android.studio.ml.bot.ui.compose.onboarding.aida.AidaSimplifiedOnboardingPage1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestIde
import testsupport.awaitTexts
import testsupport.click
import testsupport.node
import testsupport.nodesTagged

/**
 * The first-party model's onboarding in the chat: sign in and accept the terms (not before signing in), the privacy
 * notice, then the context-sharing choice, which is stored; Finish completes the onboarding.
 */
class AidaOnboardingTest {
  @Test
  fun `onboarding goes from sign-in and terms through the privacy notice to the context-sharing choice, which is stored`() {
    // The backend flag is set before the project opens and cleared in finally, so later tests see
    // it unset.
    System.setProperty("studiobot.flags.aiCodeBackend", "false")
    TestIde.withProject { project ->
      ActiveModelProvider.getInstance() // as the tool window has it
      val provider = ModelProvider.getProviderById(AidaModelProvider.ID)!!
      val onboarding = provider.createOnboardingProvider(project)
      assertEquals(3, onboarding.pageCount)
      val settings = StudioBotAppSettings.getInstance()
      val authenticator = Authenticator.current()
      // Signing out and resetting the onboarding flag and sharing mode give the flow a known
      // start, whatever earlier tests left behind.
      authenticator.logOut()
      settings.setIsOnboardingCompleted(false)
      settings.setContextSharingMode(ContextSharingMode.Unknown)
      // Both dispatchers are Dispatchers.Default, so the controller's work runs off the test
      // thread while the test polls the scene.
      val controller = ComposeOnboardingControllerImpl(project, MutableStateFlow(onboarding), authenticator, Dispatchers.Default, Dispatchers.Default)
      val scene = ImageComposeScene(900, 1600) { ChatOnboarding(controller) }
      // page() yields the current page only while the controller state is Available; awaitForward
      // waits on the scene until that page's forward flag equals [expected].
      fun page() = (controller.state.value as? Available)?.let { it.pages[it.currentPage] }
      fun awaitForward(expected: Boolean) = scene.awaitTexts { page()?.canNavigateForward?.value == expected }
      try {
        scene.awaitTexts { "Sign in" in it }
        val signIn = page() as AidaSimplifiedOnboardingPage1
        // Setting the terms flag directly while signed out must not enable Next; reset() then
        // clears it, so the checkbox click below starts from unchecked.
        signIn.userAcceptedTerms.value = true
        // The 200 ms pause gives any state update time to arrive before the negative check.
        runBlocking { delay(200) }
        assertFalse(signIn.canNavigateForward.value, "terms accepted but signed out")
        signIn.reset()

        scene.click(scene.node("Sign in"))
        // Clicking Sign in starts the authenticator's login, and the wait ends once its state
        // counts as authorized; Next must still be off until the terms box is ticked.
        scene.awaitTexts { Authenticator.AuthState.isAuthorized(authenticator.authenticationState.value) }
        awaitForward(false)
        scene.click(scene.nodesTagged("chat.onboarding.aida.simplified.page1.termsCheckbox").first())
        awaitForward(true)
        scene.click(scene.node("Next"))

        // Page index 1 is the privacy notice, whose Next needs no input.
        scene.awaitTexts { (controller.state.value as? Available)?.currentPage == 1 }
        scene.click(scene.node("Next"))

        scene.awaitTexts { "Share project code" in it }
        // The sharing page starts with Next off. Choosing to share enables it and at once, before
        // Finish, stores AskPerProject for the app and OptedIn for this project.
        awaitForward(false)
        scene.click(scene.node("Share project code"))
        awaitForward(true)
        assertEquals(ContextSharingMode.AskPerProject, settings.contextSharingMode.value)
        assertEquals(StudioBotProjectSettings.ProjectContextSharing.OptedIn, StudioBotProjectSettings.getInstance(project).projectContextSharing.value)
        assertTrue(settings.isContextSharingEnabled(project))
        // Onboarding is not complete until Finish, even though every page can now move forward.
        assertFalse(settings.isOnboardingCompleted.value)

        scene.click(scene.node("Finish"))
        scene.awaitTexts { settings.isOnboardingCompleted.value }
        // Finish sets the flag asynchronously, so it is awaited before the provider must report
        // Ready.
        assertEquals(ModelProvider.State.Ready, provider.getState())
        // The tool window leaves the onboarding for the first-party provider's timeline.
        val screen = ComposeChatToolWindowController.getInstance(project).screenMachine!!.currentScreen
        scene.awaitTexts { (screen.value as? NavDestination.Timeline)?.modelProvider is AidaModelProvider }
      } finally {
        // The scene and controller are released and the user signed out even when an assertion
        // fails.
        scene.close()
        controller.dispose()
        authenticator.logOut()
        System.clearProperty("studiobot.flags.aiCodeBackend")
      }
    }
  }
}
