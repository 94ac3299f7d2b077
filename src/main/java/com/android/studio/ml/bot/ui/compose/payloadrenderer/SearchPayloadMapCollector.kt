package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.CustomToolUiState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector used in upstream flow to collect emitted `ToolCallSteps`,
 * convert them to `CustomToolUiState` and re-emit them.
 */
internal class SearchPayloadMapCollector<T>(
  private val downstream: FlowCollector<CustomToolUiState.SearchResults?>,
  private val presenter: SearchPayloadPresenterImpl,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // The unchecked cast is the only type check; upstream must emit only `ToolCallStep` values or
    // this throws.
    val payload = presenter.toCustomUiState(value as ToolCallStep)
    // A null result (a step without a search payload) is forwarded, not dropped.
    downstream.emit(payload)
  }
}
