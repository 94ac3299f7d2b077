/*
 * Maps each ToolCallStep of a shell call to a RunShellCommand card state on a background scope
 * until onHidden cancels it. The state carries the command, output, exit code, terminal connector
 * and interactive flag from the payload. copyCommand reads the newest step directly rather than
 * the mapped state.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import com.google.aiplugin.agents.tools.execute.RunShellCommandPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The shell card's state, from the tool call's step: command, output, exit code, and the process's terminal connector. */
internal class RunShellCommandPayloadPresenterImpl(private val stepFlow: StateFlow<ToolCallStep>) : RunShellCommandToolPayloadPresenter {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow.map { it.toUiState() }.stateIn(coroutineScope, SharingStarted.Eagerly, stepFlow.value.toUiState())

  private fun ToolCallStep.toUiState(): CustomToolUiState.RunShellCommand? {
    val payload = payload as? RunShellCommandPayload ?: return null
    return CustomToolUiState.RunShellCommand(
      title = if (status == StepStatus.RUNNING) payload.runningDisplayText else payload.completedDisplayText,
      status = status,
      command = payload.args.command,
      output = payload.output,
      exitCode = payload.exitCode?.toIntOrNull(),
      ttyConnector = payload.ttyConnector,
      interactive = payload.args.interactive,
    )
  }

  override fun copyCommand() {
    // Does nothing when the latest step's payload is not a shell payload.
    val payload = stepFlow.value.payload as? RunShellCommandPayload ?: return
    CopyPasteManager.getInstance().setContents(StringSelection(payload.args.command))
  }

  /**
   * After cancelling, uiState keeps its last value and stops following the step.
   */
  override fun onHidden() = coroutineScope.cancel()
}
