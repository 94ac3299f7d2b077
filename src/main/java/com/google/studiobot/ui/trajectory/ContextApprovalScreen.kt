/*
 * Shows the context-sharing question on the shared centred screen. The state is never read, and
 * the two buttons only send events, so the handler of onEvent makes the decision and does whatever
 * follows.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** Asks the user to allow sharing the project's context with the models before anything else. */
@Composable
fun ContextApprovalScreen(
  @Suppress("UNUSED_PARAMETER") state: TrajectoryUiState.ContextApproval,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  CenteredMessageScreen(
    "Share project context?",
    "The agent reads files of this project and sends them with your questions to the model you choose. Allow this for this project?",
    modifier,
  ) {
    // Declining sends CancelOnboarding, which is also the event the onboarding steps send for
    // Cancel.
    OutlinedButton(onClick = { onEvent(TrajectoryEvent.CancelOnboarding) }) { Text("Not now") }
    DefaultButton(onClick = { onEvent(TrajectoryEvent.ContextSharingApproved) }) { Text("Allow") }
  }
}
