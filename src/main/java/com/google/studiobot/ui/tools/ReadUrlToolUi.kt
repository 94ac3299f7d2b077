package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A web page the agent read: its address and the start of its text. */
@Composable
fun ReadUrlToolUi(uiState: CustomToolUiState.ReadUrl) {
  ToolCard(AllIconsKeys.General.Web, uiState.title) {
    ToolCardLine(uiState.url)
    uiState.excerpt?.let { InfoText(it) }
  }
}
