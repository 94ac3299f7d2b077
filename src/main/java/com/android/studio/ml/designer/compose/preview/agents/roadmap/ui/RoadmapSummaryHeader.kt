/*
 * Renders the summary header for a roadmap: a status indicator, an animated progress bar and
 * elapsed time, plus the title and a step counter in the extended layout. RoadmapSummaryHeader
 * animates overallProgress once and passes that float to whichever layout displayMode selects, so
 * both layouts share one animation. Accessibility semantics read the raw, unanimated progress
 * instead. Each layout derives one status tint and uses it for both the indicator and the bar, so
 * their colors match.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapProgressBar
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusWithIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.TotalElapsedTime
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState

/**
 * Displays a high-level summary of the entire task list.
 *
 * @param uiState The rendering state for the Summary.
 * @param currentTimeProvider A lambda that provides the current system time.
 */
@Composable
fun RoadmapSummaryHeader(
  uiState: RoadmapUiState.Summary,
  currentTimeProvider: () -> Long,
  displayMode: RoadmapDisplayMode,
  modifier: Modifier = Modifier,
) {
  // On each change of overallProgress the value animates from its current point toward the new
  // target, so 0.4 to 0.6 glides instead of jumping.
  val animatedProgress by
    animateFloatAsState(targetValue = uiState.overallProgress, label = "RoadmapProgress")

  // The caller's modifier is chained last through then, so any padding it adds sits inside this
  // header's own 12dp vertical padding.
  Column(
    modifier =
    Modifier.fillMaxWidth()
      .padding(vertical = 12.dp)
      .semantics {
        // overallProgress is scaled as a 0–1 fraction, so 0.25 is announced as 25 within 0–100,
        // independent of the animation.
        progressBarRangeInfo = ProgressBarRangeInfo(uiState.overallProgress * 100f, 0f..100f)
      }
      .then(modifier)
  ) {
    // Every mode other than COMPACT falls through to the extended layout.
    if (displayMode == RoadmapDisplayMode.COMPACT) {
      CompactCardContent(uiState, currentTimeProvider, animatedProgress)
    } else {
      ExtendedCardContent(uiState, currentTimeProvider, animatedProgress)
    }
  }
}

@Composable
private fun ExtendedCardContent(
  uiState: RoadmapUiState.Summary,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  // The same tint colors the status indicator and the progress bar.
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Status and Time
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RoadmapStatusWithIndicator(uiState.currentStatus, statusColor, FontWeight.Medium)

    TotalElapsedTime(uiState, currentTimeProvider)
  }

  Spacer(modifier = Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // Progress Bar
  RoadmapProgressBar(progress = animatedProgress, color = statusColor)

  Spacer(modifier = Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // Running Step Details
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight with fill = false lets a long title shrink and ellipsize on one line, leaving room
    // for the step counter, while a short title keeps its natural width.
    RoadmapText(
      text = uiState.title,
      style = RoadmapTextStyle.Subtitle,
      modifier = Modifier.weight(1f, fill = false),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )

    // When totalSteps is 0, this emits nothing and the title is the row's only child.
    StepCounter(
      currentStepNumber = uiState.currentStepNumber,
      totalSteps = uiState.totalSteps,
    )
  }
}

@Composable
private fun CompactCardContent(
  uiState: RoadmapUiState.Summary,
  currentTimeProvider: () -> Long,
  animatedProgress: Float,
) {
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // Status
  RoadmapStatusWithIndicator(uiState.currentStatus, statusColor, FontWeight.Medium)

  Spacer(modifier = Modifier.height(RoadmapDesignTokens.Dimensions.spacing))

  // Progress Bar
  RoadmapProgressBar(progress = animatedProgress, color = statusColor)

  // Uses a fixed 4dp gap before the elapsed time, smaller than the token spacing used elsewhere.
  Spacer(modifier = Modifier.height(4.dp))

  TotalElapsedTime(uiState, currentTimeProvider)
}

@Composable
fun StepCounter(currentStepNumber: Int, totalSteps: Int, modifier: Modifier = Modifier) {
  // Returning early emits no text at all, so no counter shows for a roadmap without steps.
  if (totalSteps == 0) return

  // The current step and total fill the bundle message's two arguments in order, for example 2 and
  // 5.
  val counterText =
    StudioGeminiBundle.message(
      "designer.ml.roadmap.sidebar.step.count",
      currentStepNumber,
      totalSteps,
    )

  RoadmapText(
    text = counterText,
    style = RoadmapTextStyle.StepStatus,
    modifier = modifier,
  )
}
