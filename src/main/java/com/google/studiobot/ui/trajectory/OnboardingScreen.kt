package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.trajectory.onboarding.StudioModelsOnboarding

/** The onboarding a model provider asks for before its models can be used. */
@Composable
fun OnboardingScreen(onboardingUiState: OnboardingUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  when (onboardingUiState) {
    is OnboardingUiState.StudioModels -> StudioModelsOnboarding(onboardingUiState, onEvent, modifier)
  }
}
