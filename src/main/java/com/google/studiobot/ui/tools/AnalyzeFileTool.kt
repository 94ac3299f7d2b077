/*
 * Shows the problems a file analysis reported in a tool card, one line each.
 */
package com.google.studiobot.ui.tools

import androidx.compose.runtime.Composable
import com.google.studiobot.ui.CustomToolUiState
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The problems a file analysis found. */
@Composable
fun AnalyzeFileTool(uiState: CustomToolUiState.AnalyzeFile) {
  ToolCard(AllIconsKeys.Actions.DependencyAnalyzer, uiState.title) {
    // With no problems the card would be empty, so a note is shown instead.
    if (uiState.problems.isEmpty()) InfoText("No problems found")
    uiState.problems.forEach { ToolCardLine(it) }
  }
}
