/*
 * Turns each ToolCallStep of an analyze-file call into an AnalyzeFile card state. It starts from
 * the step's current value and follows the step flow on a background scope until onHidden cancels
 * it. Problems come from the response message only once the step is final.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.aiplugin.agents.tools.analyze.AnalyzePayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.AnalyzeFileToolPayloadPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/** Keeps the card state of an analyze-file call: the problems its response lists, one a line. */
internal class AnalyzeFilePayloadPresenterImpl(stepFlow: StateFlow<ToolCallStep>) : AnalyzeFileToolPayloadPresenter {
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override val uiState: StateFlow<CustomToolUiState?> =
    flow { stepFlow.collect(AnalyzeFilePayloadMapCollector(this, this@AnalyzeFilePayloadPresenterImpl)) }
      .stateIn(coroutineScope, SharingStarted.Eagerly, toCustomUiState(stepFlow.value))

  override fun onHidden() {
    coroutineScope.cancel()
  }

  internal fun toCustomUiState(step: ToolCallStep): CustomToolUiState.AnalyzeFile? {
    val payload = step.payload as? AnalyzePayload ?: return null
    // Only a final step can be an error; a running step's response is not read.
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    // The completed text shows only for DONE without error; failed and unfinished steps keep the
    // running text.
    val title = if (step.status == StepStatus.DONE && !isError) payload.completedDisplayText else payload.runningDisplayText
    // Blank lines are dropped, so the message "a\n\nb\n" gives ["a", "b"]; the list stays empty
    // until the step is final.
    val problems = if (step.status.isFinalState) step.response.message.lines().filter { it.isNotBlank() } else emptyList()
    return CustomToolUiState.AnalyzeFile(title = title, status = step.status, isError = isError, problems = problems)
  }
}
