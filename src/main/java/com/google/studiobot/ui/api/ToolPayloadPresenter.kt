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
interface PayloadController {
  /** The tool call left the visible timeline; the controller is dropped. */
  fun onHidden() {}
}

/** An analyze-file card. */
interface AnalyzeFileToolPayloadPresenter : ToolPayloadPresenter

/** A read-URL card. */
interface ReadUrlToolPayloadPresenter : ToolPayloadPresenter

/** Actions of a read_file_outline card. */
interface ReadFileOutlineToolPayloadPresenter : ToolPayloadPresenter {
  fun navigateToLine(line: Int)
}

/** Actions of a search card. */
interface SearchResultsToolPayloadPresenter : ToolPayloadPresenter {
  fun openResult(result: com.google.studiobot.ui.CustomToolUiState.SearchResult)
}

/** Actions of a knowledge-base card. */
interface KnowledgeResultsToolPayloadPresenter : ToolPayloadPresenter {
  fun openResult(result: com.google.studiobot.ui.CustomToolUiState.KnowledgeResult)
}

/** Actions of a shell command card. */
interface RunShellCommandToolPayloadPresenter : ToolPayloadPresenter {
  /** Copies the command to the clipboard. */
  fun copyCommand()
}
