package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.terminal.ComposeTerminalWidget
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link

/** A shell command with its output (in a terminal while its process is connected) and, once done, its exit code. */
@Composable
fun RunShellCommandToolUi(uiState: CustomToolUiState.RunShellCommand, presenter: RunShellCommandToolPayloadPresenter) {
  ToolCard(SmlIconsCompose.ToolCalls.shell, uiState.title) {
    ToolCardLine("$ ${uiState.command}")
    Link("Copy command", onClick = presenter::copyCommand)
    val ttyConnector = uiState.ttyConnector
    if (ttyConnector != null) {
      // The process's output as its terminal shows it; Ctrl-C hints show below.
      var statusMessage by remember { mutableStateOf<String?>(null) }
      ComposeTerminalWidget(
        ttyConnector,
        Modifier.fillMaxWidth(),
        isProcessRunning = !uiState.status.isFinalState(),
        interactive = uiState.interactive,
        onStatusMessage = { statusMessage = it },
      )
      statusMessage?.let { InfoText(it) }
    } else if (uiState.output.isNotEmpty()) {
      ToolCardLine(uiState.output)
    }
    uiState.exitCode?.let { InfoText("Exit code $it") }
  }
}
