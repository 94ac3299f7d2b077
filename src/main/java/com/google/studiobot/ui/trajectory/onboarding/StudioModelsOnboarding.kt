/*
 * Shows one of three onboarding screens for the studio models flow, chosen by state.screen: login,
 * product variant selection or GCP project selection. Each screen gets the same state, event
 * callback and modifier.
 */
package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent

@Composable
fun StudioModelsOnboarding(
  state: OnboardingUiState.StudioModels,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  when (state.screen) {
    OnboardingUiState.StudioModels.Screen.Login -> GeminiLogin(state, onEvent, modifier)
    OnboardingUiState.StudioModels.Screen.ProductVariantSelection ->
      ProductVariantSelection(state, onEvent, modifier)
    OnboardingUiState.StudioModels.Screen.GcpProjectSelection ->
      GcpProjectSelection(state, onEvent, modifier)
  }
}
