/*
 * Lists search results in a tool card, one clickable line each that asks the presenter to open
 * that result, plus a count of the results not shown.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import org.jetbrains.jewel.ui.component.InfoText

/** The results of a search; a click on one opens it. */
@Composable
fun SearchResultsToolUi(uiState: CustomToolUiState.SearchResults, presenter: SearchResultsToolPayloadPresenter) {
  ToolCard(uiState.icon, uiState.title) {
    uiState.searchResults.forEach { result ->
      val line = if (result.line >= 0) ":${result.line}" else ""
      val preview = if (result.preview.isNotBlank()) "  ${result.preview.trim()}" else ""
      ToolCardLine("${result.projectRelativeFilePath}$line$preview", Modifier.clickable { presenter.openResult(result) })
    }
    // With 50 results in total and 20 listed, this shows "30 more".
    if (uiState.totalResultsCount > uiState.searchResults.size) {
      InfoText("${uiState.totalResultsCount - uiState.searchResults.size} more")
    }
  }
}
