/*
 * Builds the onboarding steps for the studio models provider from one shared layout. Each public
 * step passes its title, message, action and button label to OnboardingStep, which shows them on
 * the centred message screen. The steps only send events, and nothing here chooses which step is
 * shown.
 */
package com.google.studiobot.ui.trajectory.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.OnboardingUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.trajectory.CenteredMessageScreen
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Cancel sends CancelOnboarding on every step. The main button sends OnboardingAction with the
 * provider's id and the step's action id, so a single handler can tell both the step and the
 * provider apart.
 */
@Composable
private fun OnboardingStep(
  state: OnboardingUiState.StudioModels,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier,
  title: String,
  message: String,
  action: OnboardingUiState.StudioModels.Action,
  actionLabel: String,
) {
  // Every step has the same two-button row: Cancel first, then the step's own action.
  CenteredMessageScreen(title, message, modifier) {
    OutlinedButton(onClick = { onEvent(TrajectoryEvent.CancelOnboarding) }) { Text("Cancel") }
    DefaultButton(onClick = { onEvent(TrajectoryEvent.OnboardingAction(state.providerId, action.id)) }) { Text(actionLabel) }
  }
}

/** Sign-in, the first onboarding step. */
@Composable
fun GeminiLogin(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep(state, onEvent, modifier, "Sign in", "Sign in to use the models of this provider.", OnboardingUiState.StudioModels.Action.LOGIN, "Sign in")

/** Choosing the product variant (individual or business). */
@Composable
fun ProductVariantSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep(
    state, onEvent, modifier, "Choose your edition", "Choose the edition of the service to use.",
    OnboardingUiState.StudioModels.Action.SELECT_PRODUCT_VARIANT, "Choose",
  )

/** Choosing the cloud project that business users are billed through. */
@Composable
fun GcpProjectSelection(state: OnboardingUiState.StudioModels, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) =
  OnboardingStep(
    state, onEvent, modifier, "Select a cloud project", "Business accounts use the models through a cloud project.",
    OnboardingUiState.StudioModels.Action.SELECT_GCP_PROJECT, "Select project",
  )
