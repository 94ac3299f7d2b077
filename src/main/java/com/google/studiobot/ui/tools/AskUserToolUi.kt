package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text

/** A question put to the user, with the answer once given. */
@Composable
fun AskUserToolUi(uiState: CustomToolUiState.AskUser) {
  ToolCard(SmlIconsCompose.ToolCalls.question, uiState.question) {
    val answer = uiState.answer
    if (answer == null) InfoText("Waiting for your answer") else Text(answer.joinToString(", "))
  }
}
