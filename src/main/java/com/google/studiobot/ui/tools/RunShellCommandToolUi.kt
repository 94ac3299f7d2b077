package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link

/** A shell command with its output and, once done, its exit code. */
@Composable
fun RunShellCommandToolUi(uiState: CustomToolUiState.RunShellCommand, presenter: RunShellCommandToolPayloadPresenter) {
  ToolCard(SmlIconsCompose.ToolCalls.shell, uiState.title) {
    ToolCardLine("$ ${uiState.command}")
    Link("Copy command", onClick = presenter::copyCommand)
    if (uiState.output.isNotEmpty()) ToolCardLine(uiState.output)
    uiState.exitCode?.let { InfoText("Exit code $it") }
  }
}
