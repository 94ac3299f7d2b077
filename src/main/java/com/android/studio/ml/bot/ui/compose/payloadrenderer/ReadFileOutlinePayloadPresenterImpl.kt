/*
 * Maps each ToolCallStep of a read_file_outline call to a ReadFileOutline card state on a
 * background scope, starting from the current step. navigateToLine reads the latest step for the
 * file path and opens it on the EDT. onHidden cancels the scope, which stops both state updates
 * and later navigation.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.read.ReadFileOutlinePayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Keeps the card state of a read_file_outline call: one entry per declaration, opened at its line. */
internal class ReadFileOutlinePayloadPresenterImpl(
  private val project: Project,
  private val stepFlow: StateFlow<ToolCallStep>,
) : ReadFileOutlineToolPayloadPresenter {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow.map { toCustomUiState(it) }.stateIn(coroutineScope, SharingStarted.Eagerly, toCustomUiState(stepFlow.value))

  override fun navigateToLine(line: Int) {
    // Uses the newest step rather than the mapped state; returns without effect if the payload is
    // not an outline.
    val payload = stepFlow.value.payload as? ReadFileOutlinePayload ?: return
    // Once onHidden has cancelled the scope, this launch never runs its body, so no navigation
    // happens after hiding.
    coroutineScope.launch(Dispatchers.EDT) { navigateToPath(project, payload.request.absolutePath, line) }
  }

  override fun onHidden() {
    coroutineScope.cancel()
  }

  private fun toCustomUiState(step: ToolCallStep): CustomToolUiState.ReadFileOutline? {
    val payload = step.payload as? ReadFileOutlinePayload ?: return null
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    return CustomToolUiState.ReadFileOutline(
      title = if (step.status == StepStatus.DONE && !isError) payload.completedDisplayText else payload.runningDisplayText,
      status = step.status,
      isError = isError,
      absolutePath = payload.request.absolutePath,
      displayName = payload.outputWorkspaceItem?.displayName ?: File(payload.request.absolutePath).name,
      entries = payload.outlineItems.map { CustomToolUiState.OutlineEntry(it.path, it.lineRange?.first ?: 1) },
    )
  }
}
