package com.google.studiobot.ui.api

import com.google.studiobot.ui.CustomToolUiState
import kotlinx.coroutines.flow.StateFlow

/** Keeps the card state of one tool call while it is visible. */
interface ToolPayloadPresenter {
  val uiState: StateFlow<CustomToolUiState?>

  /** The tool call left the visible timeline; the presenter is dropped. */
  fun onHidden() {}
}

/** Actions of a read_file card. */
interface ReadFileToolPayloadPresenter : ToolPayloadPresenter {
  fun navigateToPath(line: Int)
}

/** What a legacy payload renderer's composable calls back. */
interface PayloadController
