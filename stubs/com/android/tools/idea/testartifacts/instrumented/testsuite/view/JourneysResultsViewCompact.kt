// Stands in for the Android plug-in's JourneysResultsViewCompact composable: one journey step's
// result (step number, description, reasoning, screenshot).
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts

/**
 * Shows one step as a padded column: its number (one more than index), its description, its
 * reasoning when showReasoning is set, and its screenshot; clickable only when onClick is
 * non-null.
 */
@Composable
fun JourneysResultsViewCompact(
  modifier: Modifier,
  artifact: JourneyActionArtifacts,
  index: Int,
  total: Int,
  onClick: (() -> Unit)?,
  showReasoning: Boolean,
) {
  Column(modifier.padding(8.dp).let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
    BasicText("Step ${index + 1} of $total")
    artifact.description?.let { BasicText(it) }
    if (showReasoning) artifact.reasoning?.let { BasicText(it) }
    artifact.screenshotImage?.let { JourneyScreenshot(Modifier.padding(top = 4.dp), it) }
  }
}
