package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector used in upstream flow to collect emitted `ToolCallSteps`,
 * convert them to `CustomToolUiState` and re-emit them.
 */
internal class AnalyzeFilePayloadMapCollector<T>(
  private val downstream: FlowCollector<CustomToolUiState.AnalyzeFile?>,
  private val presenter: AnalyzeFilePayloadPresenterImpl,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The unchecked cast is the only type check; upstream must emit only `ToolCallStep` values or
    // this throws.
    val payload = presenter.toCustomUiState(value as ToolCallStep)
    // Null results are forwarded too, since the downstream type is nullable.
    downstream.emit(payload)
  }
}
