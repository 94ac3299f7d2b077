/*
 * Draws a scrollable vertical timeline of roadmap phases and their steps, with one connector line
 * painted behind every row. RoadmapTimeline converts the timeline token dimensions to pixels,
 * paints the line and its two end caps in the drawBehind of a Box that wraps all phases, and lays
 * out each phase as an optional header followed by its step rows. Each step passes through
 * StepRow, which keys it by id, into StepItemRow. StepItemRow combines a status indicator, a
 * title, a status label with an elapsed duration, an optional message, and an artifact link. One
 * animated status color is shared by the indicator and the status label.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.ExpandableText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDisplayMode
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.formatDuration
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.label
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapStepStatus
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.getActiveDuration

import icons.StudioIconsCompose

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon

/**
 * Renders the vertical circle and connector line showcasing the session's progress.
 *
 * @param uiState The current [RoadmapUiState.Summary] state to display.
 * @param currentTimeProvider A callback that returns the current system time in milliseconds,
 *   used for calculating time-dependent durations (e.g., if a task is still in progress).
 * @param onArtifactClick Callback invoked when the user clicks on an artifact link.
 * @param displayMode The [RoadmapDisplayMode] controlling the information density of the [RoadmapTimeline].
 *
 */
@Composable
fun RoadmapTimeline(
  uiState: RoadmapUiState.Summary,
  currentTimeProvider: () -> Long,
  onArtifactClick: (String) -> Unit,
  displayMode: RoadmapDisplayMode,
) {
  val timelineColor = RoadmapDesignTokens.Colors.timelineLine
  val density = LocalDensity.current
  // The pixel values are remembered with density as the key, so they are recomputed only when
  // density changes and the draw lambda reads plain floats.
  val centerX = remember(density) { with(density) { RoadmapTimelineTokens.Step.centerX.toPx() } }
  val lineStart = remember(density) { with(density) { RoadmapTimelineTokens.Line.startOffset.toPx() } }
  val lineThickness = remember(density) { with(density) { RoadmapTimelineTokens.Line.thickness.toPx() } }
  val circleRadius = remember(density) { with(density) { RoadmapTimelineTokens.Line.circleRadius.toPx() } }
  val bottomOffset = remember(density) { with(density) { RoadmapTimelineTokens.Line.bottomOffset.toPx() } }

  val scrollState = rememberScrollState()

  // Padding comes before verticalScroll, so it stays outside the scrolled content.
  // animateContentSize smooths height changes when phases or steps are added or removed.
  Column(
    modifier = Modifier
      .padding(horizontal = 18.dp, vertical = 12.dp) // Local padding for the scroll viewport
      .verticalScroll(scrollState)
      .animateContentSize()
  ) {
    // The Box fills the width but wraps its content's height, so the size seen in drawBehind is
    // the total height of all phases. The line therefore always spans the whole list, however many
    // phases there are.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .drawBehind {
          // For example, with content 400px tall and a bottomOffset of 20px, endY is 380px, and
          // the line runs from lineStart down to 380px.
          val endY = size.height - bottomOffset
          // When the content is no taller than lineStart plus bottomOffset, as with no phases,
          // nothing is drawn. This avoids an inverted line with misplaced caps.
          if (endY > lineStart) {
            drawLine(
              color = timelineColor,
              start = Offset(centerX, lineStart),
              end = Offset(centerX, endY),
              strokeWidth = lineThickness,
            )
            // End Cap (Top)
            drawCircle(
              color = timelineColor,
              radius = circleRadius,
              center = Offset(centerX, lineStart),
            )
            // End Cap (Bottom)
            drawCircle(
              color = timelineColor,
              radius = circleRadius,
              center = Offset(centerX, endY),
            )
          }
        }
    ) {
      Column {
        uiState.phases.forEach { phase ->
          if (phase.name.isNotEmpty()) {
            PhaseHeader(phase.name)
          }

          // spacedBy adds step spacing only between steps, never after the last one.
          Column(
            verticalArrangement = Arrangement.spacedBy(RoadmapTimelineTokens.Step.spacing)
          ) {
            phase.steps.forEach { step ->
              StepRow(
                step = step,
                currentTimeProvider = currentTimeProvider,
                onArtifactClick = onArtifactClick,
                displayMode = displayMode,
              )
            }
          }

          // This spacer follows every phase, including the last, so it adds to the height the
          // connector line covers.
          Spacer(modifier = Modifier.height(RoadmapDesignTokens.Dimensions.spacing))
        }
      }
    }
  }
}

@Composable
private fun StepRow(
  step: RoadmapUiState.Summary.Step,
  currentTimeProvider: () -> Long,
  onArtifactClick: (String) -> Unit,
  displayMode: RoadmapDisplayMode,
) {
  // Keying by step.id ties state remembered inside the row, such as the animated tint, to the step
  // rather than to its position. Without it, inserting or reordering steps would move that state
  // onto a different step.
  key(step.id) {
    StepItemRow(
      step = step,
      currentTimeProvider = currentTimeProvider,
      onArtifactClick = onArtifactClick,
      displayMode = displayMode,
    )
  }
}

@Composable
private fun PhaseHeader(title: String) {
  // The 36.dp start inset is a fixed value, not a RoadmapTimelineTokens value, so changing the
  // step geometry there does not move the headers.
  RoadmapText(
    text = title,
    style = RoadmapTextStyle.PhaseHeader,
    modifier = Modifier.padding(
      start = 36.dp,
      top = 24.dp,
      end = 24.dp,
      bottom = 8.dp,
    )
  )
}

/**
 * Displays a single row in the timeline.
 *
 * This component orchestrates the visual representation of a roadmap step, including its
 * status icon, title, description, and any associated artifacts.
 *
 * @param step The data model for the step.
 * @param currentTimeProvider Provides the current time for active steps.
 * @param onArtifactClick Callback for result links.
 * @param displayMode The [RoadmapDisplayMode] controlling the information density of the [RoadmapTimeline].
 *
 * @see RoadmapTimeline
 * @see StepTitle
 * @see StepStatus
 * @see ArtifactLink
 * @see RoadmapStatusIndicator
 * @see ExpandableText
 */
@Composable
fun StepItemRow(
  step: RoadmapUiState.Summary.Step,
  currentTimeProvider: () -> Long,
  onArtifactClick: (String) -> Unit,
  displayMode: RoadmapDisplayMode? = RoadmapDisplayMode.EXTENDED,
) {
  val status = step.status
  val targetTint = RoadmapDesignTokens.Colors.taskStatusTint(status)
  // When the status changes, the tint fades from the old color to the new one over 500 ms. The
  // same animated value goes to both the indicator and the status label, so the two stay in step.
  val animatedTint by animateColorAsState(targetValue = targetTint, animationSpec = tween(500))

  Row(
    modifier = Modifier.padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // 1. Icon Column
    Box(
      modifier = Modifier.size(RoadmapTimelineTokens.Step.iconContainerSize),
      contentAlignment = Alignment.Center,
    ) {
      RoadmapStatusIndicator(
        status = status,
        color = animatedTint,
      )
    }

    // 2. Content Column
    Column {
      StepTitle(step.name, status)
      StepStatus(step, currentTimeProvider, animatedTint)
      // The message is shown in every mode except COMPACT. Because displayMode is nullable, a null
      // mode also shows the message, since null is not equal to COMPACT.
      if (displayMode != RoadmapDisplayMode.COMPACT && !step.message.isNullOrBlank()) {
        ExpandableText(
          text = step.message,
          style = RoadmapTextStyle.StepDescription,
          modifier = Modifier.padding(top = 4.dp),
        )
      }
      // Without a path, no link is composed at all. With a path, the link fades and expands in
      // when status.isFinished() becomes true, and shrinks and fades out if it turns false again.
      if (!step.artifactPath.isNullOrBlank()) {
        AnimatedVisibility(
          visible = status.isFinished(),
          enter = fadeIn() + expandVertically(),
          exit = fadeOut() + shrinkVertically(),
        ) {
          ArtifactLink(step.artifactPath, onArtifactClick)
        }
      }
    }
  }
}

@Composable
private fun StepTitle(title: String, status: RoadmapStepStatus) {
  // The minimum height equals the icon box size, and with CenterStart alignment a single-line
  // title is centred against the status indicator in the same row. Longer titles make the box
  // taller.
  Box(
    modifier = Modifier.heightIn(min = RoadmapTimelineTokens.Step.iconContainerSize),
    contentAlignment = Alignment.CenterStart,
  ) {
    RoadmapText(
      text = title,
      style = RoadmapTextStyle.StepTitle,
      color = if (status == RoadmapStepStatus.PENDING) {
        JewelTheme.globalColors.text.disabled
      } else {
        null
      },
    )
  }
}

@Composable
private fun StepStatus(
  step: RoadmapUiState.Summary.Step,
  currentTimeProvider: () -> Long,
  animatedTint: Color,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // The label text comes from the status's label extension. It shares the animated tint, so it
    // changes color together with the indicator.
    RoadmapText(
      text = step.status.label,
      style = RoadmapTextStyle.StepStatus,
      color = animatedTint,
    )
    StepDuration(step, currentTimeProvider)
  }
}

@Composable
private fun StepDuration(step: RoadmapUiState.Summary.Step, currentTimeProvider: () -> Long) {
  // currentTimeProvider is called during composition, so the shown duration changes only when this
  // composable recomposes. When getActiveDuration returns null, no duration text is shown.
  // Otherwise the milliseconds become a Duration, and the formatted result is wrapped in
  // parentheses.
  step.getActiveDuration(currentTimeProvider())?.let { ms ->
    val durationText = formatDuration(ms.toDuration(DurationUnit.MILLISECONDS))
    RoadmapText(
      text = "($durationText)",
      style = RoadmapTextStyle.StepStatus,
      color = JewelTheme.globalColors.text.info,
      modifier = Modifier.padding(start = RoadmapDesignTokens.Dimensions.spacing / 2),
      useTabularNumbers = true,
    )
  }
}

@Composable
private fun ArtifactLink(artifactPath: String, onArtifactClick: (String) -> Unit) {
  Row(
    modifier = Modifier
      .padding(top = RoadmapDesignTokens.Dimensions.spacing)
      .handClickable {
        onArtifactClick(artifactPath)
      },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(
      key = StudioIconsCompose.Common.Search,
      contentDescription = null,
      modifier = Modifier.size(RoadmapDesignTokens.Dimensions.iconSize),
      tint = RoadmapDesignTokens.Colors.link,
    )
    Spacer(modifier = Modifier.width(4.dp))
    // The link text is the localized string from StudioGeminiBundle, not the artifact path itself.
    RoadmapText(
      text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.view.result"),
      style = RoadmapTextStyle.Link,
    )
  }
}
