/*
 * Lists knowledge-base results in a tool card, each as a link that asks the presenter to open it,
 * with its snippet beneath.
 */
package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.KnowledgeResultsToolPayloadPresenter
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link

/** Knowledge-base results; a click on one opens it. */
@Composable
fun AkbResults(uiState: CustomToolUiState.AkbResults, presenter: KnowledgeResultsToolPayloadPresenter) {
  ToolCard(SmlIconsCompose.ToolCalls.knowledge, uiState.title) {
    uiState.results.forEach { result ->
      Link(result.title, onClick = { presenter.openResult(result) })
      // A blank snippet is skipped, so that result shows only its link.
      if (result.snippet.isNotBlank()) InfoText(result.snippet)
    }
  }
}
