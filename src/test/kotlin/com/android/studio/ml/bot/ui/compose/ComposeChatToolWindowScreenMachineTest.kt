/*
 * Checks the screen state machine that picks between onboarding and the timeline for a list of
 * model providers. Each fake provider's onboarding state is a flow the test sets directly. The
 * machine watches those flows and publishes its choice in `currentScreen`, which the test waits
 * on. With nothing onboarded it shows the first provider's onboarder. Once a provider completes
 * onboarding it shows that provider's timeline. Starting extra onboarding from the timeline shows
 * an additional onboarder, and when every provider goes back to incomplete the machine returns to
 * onboarding.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StubModel
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Each step changes a provider's onboarding state and then waits for the matching destination.
 */
class ComposeChatToolWindowScreenMachineTest {
  /** A provider whose onboarding (sign-in, terms, context sharing) the test completes or undoes. */
  private class Provider(override val id: String) : ModelProvider {
    /**
     * Every provider starts as Incomplete; the test moves it to Complete or back.
     */
    val onboardingState = MutableStateFlow<ModelOnboarder.State>(ModelOnboarder.State.Incomplete)
    override val onboarder =
      object : ModelOnboarder {
        // The onboarder exposes the same flow the test writes to, so the machine sees each change.
        override val state = onboardingState

        @Composable override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {}
      }

    override fun isEnabled() = true
    override val model: Model = StubModel()
    override val completionModel = null
    override fun getState() = ModelProvider.State.Ready

    fun complete() {
      onboardingState.value = ModelOnboarder.State.Complete(this)
    }
  }

  @Test
  fun `onboarding shows until a provider is onboarded, then the timeline stays while another provider changes`() = runBlocking {
    val scope = CoroutineScope(Dispatchers.Default)
    val first = Provider("first")
    val second = Provider("second")
    val machine = ComposeChatToolWindowScreenMachine(scope, listOf(first, second))
    // Suspends until `currentScreen` emits exactly `expected`, failing after 30 seconds.
    suspend fun awaitScreen(expected: NavDestination) =
      withTimeout(30_000) { machine.currentScreen.first { it == expected } }

    // With no provider onboarded, the onboarder shown is the first provider's.
    awaitScreen(NavDestination.Onboarder(first.onboarder))

    second.complete()
    awaitScreen(NavDestination.Timeline(second))

    // Onboarding one more provider from the timeline leads to its timeline.
    machine.startAdditionalOnboarding(NavDestination.Timeline(second), first.onboarder)
    // The switch to the additional onboarder is read right away, without waiting.
    assertEquals(NavDestination.AdditionalOnboarder(first.onboarder), machine.currentScreen.value)
    first.complete()
    awaitScreen(NavDestination.Timeline(first))

    // Losing every onboarded provider (signing out) goes back to onboarding.
    first.onboardingState.value = ModelOnboarder.State.Incomplete
    second.onboardingState.value = ModelOnboarder.State.Incomplete
    awaitScreen(NavDestination.Onboarder(first.onboarder))
    // Cancelling the scope stops the machine's collectors.
    scope.cancel()
  }
}
