package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/** Shown when the saved conversations cannot be opened (another IDE holds them); retry loads them again. */
@Composable
fun LockedScreen(onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  CenteredMessageScreen("Conversations unavailable", "The saved conversations of this project are in use elsewhere.", modifier) {
    DefaultButton(onClick = { onEvent(TrajectoryEvent.RetryConversationLoad) }) { Text("Retry") }
  }
}
