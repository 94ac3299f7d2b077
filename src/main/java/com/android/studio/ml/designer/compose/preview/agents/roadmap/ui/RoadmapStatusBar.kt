/*
 * Renders a rounded, bordered summary bar for a roadmap, with a thin progress strip on top and a
 * clickable row beneath it that calls onExpand. The status tint is derived once from
 * uiState.currentStatus and shared by the progress strip and the status indicator. isCompact picks
 * between two layouts. The regular one is a single row with a fixed height and a minimum width,
 * holding the title, step counter, elapsed time and status. The compact one has no size
 * constraints and stacks the title above the elapsed time and status, leaving out the step
 * counter. A private drawBehind modifier paints a faint gradient just below the bar's bottom edge.
 */
package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapDesignTokens
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapProgressBar
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapStatusWithIndicator
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapText
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.RoadmapTextStyle
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.TotalElapsedTime
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components.handClickable
import com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.viewmodel.RoadmapUiState

import icons.StudioIconsCompose

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon

/**
 * Status bar showing roadmap progress; clicking it requests expanding the roadmap.
 */
@Composable
fun RoadmapStatusBar(
    uiState: RoadmapUiState.Summary,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
    isCompact: Boolean = false,
    currentTimeProvider: () -> Long = { System.currentTimeMillis() },
) {
  // Computed on each recomposition from currentStatus, so the progress strip and the status
  // indicator always show the same color.
  val statusColor = RoadmapDesignTokens.Colors.taskStatusTint(uiState.currentStatus)

  // The outer padding comes before the width rule. In regular mode requiredWidthIn keeps the bar
  // at least minWidth wide even when the parent offers less. In compact mode it simply takes the
  // width it is given.
  Box(
      modifier =
          modifier
              .padding(horizontal = 12.dp, vertical = 6.dp)
              .then(
                  if (isCompact) Modifier // Compact mode: no fixed width constraint
                  else Modifier.requiredWidthIn(min = RoadmapStatusBarDefaults.minWidth)
              ),
      contentAlignment = Alignment.TopStart,
  ) {
    // Background Bar
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(
                    JewelTheme.globalColors.panelBackground,
                    RoundedCornerShape(RoadmapStatusBarDefaults.cornerRadius)
                )
                .border(
                    width = 1.dp,
                    color = JewelTheme.globalColors.borders.normal,
                    shape = RoundedCornerShape(RoadmapStatusBarDefaults.cornerRadius),
                )
                .subtleDropShadow(RoadmapStatusBarDefaults.cornerRadius)
                .clip(RoundedCornerShape(RoadmapStatusBarDefaults.cornerRadius)),
    ) {
      // regular progress bar
      RoadmapProgressBar(uiState.overallProgress, color = statusColor)

      // handClickable sits before the horizontal and vertical padding, so the padded edges are
      // part of the click target too. Regular mode uses a fixed height with zero vertical padding.
      // Compact mode has no fixed height, so its height comes from the two-line content plus 10dp
      // above and below.
      Row(
          modifier =
              Modifier.fillMaxWidth()
                  .then(
                      if (isCompact) Modifier
                      else
                          Modifier.height(
                              RoadmapStatusBarDefaults.height
                          ) // Fixed height in regular mode
                  )
                  .handClickable { onExpand() }
                  .padding(start = 12.dp, end = 16.dp)
                  .padding(vertical = if (isCompact) 10.dp else 0.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // Only a visual cue for expanding; the row's click handler does the work, not the icon
        // itself.
        Icon(
            key = StudioIconsCompose.Common.LeftPanelOpen,
            contentDescription = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.expand"),
            modifier = Modifier.padding(5.dp).size(RoadmapDesignTokens.Dimensions.leftPanelIconSize),
            tint = JewelTheme.globalColors.text.normal,
        )
        // Taller in compact mode (30dp against 20dp) so it spans the stacked title and status
        // lines.
        Divider(
            Orientation.Vertical,
            modifier =
                Modifier.height(if (isCompact) 30.dp else 20.dp).padding(horizontal = 8.dp),
            color = JewelTheme.globalColors.borders.normal,
        )
        // The title takes weight(1f), so it absorbs the leftover width and is the first thing to
        // ellipsize. The counter, time and status keep their natural widths.
        if (!isCompact) {
          // Regular Layout
          RoadmapText(
              text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.title"),
              style = RoadmapTextStyle.Title,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              modifier = Modifier.weight(1f),
          )

          // The step counter is shown only in the regular layout.
          StepCounter(currentStepNumber = uiState.currentStepNumber, totalSteps = uiState.totalSteps)

          Divider(
              Orientation.Vertical,
              modifier = Modifier.height(20.dp).padding(horizontal = 8.dp),
              color = JewelTheme.globalColors.borders.normal,
          )
          // Both layouts pass the same uiState and currentTimeProvider through unchanged, so
          // elapsed time is based on the supplied clock rather than one read here.
          TotalElapsedTime(uiState, currentTimeProvider)
          Divider(
              Orientation.Vertical,
              modifier = Modifier.height(20.dp).padding(horizontal = 8.dp),
              color = JewelTheme.globalColors.borders.normal,
          )
          RoadmapStatusWithIndicator(uiState.currentStatus, statusColor)
        } else {
          // Compact Layout
          Column(
              verticalArrangement = Arrangement.spacedBy(4.dp),
              horizontalAlignment = Alignment.Start,
              modifier = Modifier.weight(1f),
          ) {
            // This title carries no weight of its own. The enclosing Column's weight(1f) sets the
            // width it ellipsizes within.
            RoadmapText(
                text = StudioGeminiBundle.message("designer.ml.roadmap.sidebar.title"),
                style = RoadmapTextStyle.Title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // spacedBy(8dp) supplies the gaps on this line, which is why the divider below has no
            // horizontal padding.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              TotalElapsedTime(uiState, currentTimeProvider)
              Divider(
                  Orientation.Vertical,
                  modifier = Modifier.height(12.dp),
                  color = JewelTheme.globalColors.borders.normal,
              )
              RoadmapStatusWithIndicator(uiState.currentStatus, statusColor)
            }
          }
        }
      }
    }
  }
}

// Helper Modifier for subtle drop shadow
private fun Modifier.subtleDropShadow(
    cornerRadius: Dp = 5.dp,
    shadowHeight: Dp = 4.dp,
    startAlpha: Float = 0.06f,
): Modifier =
    this.drawBehind {
      // Converted with the draw scope's density. For example, at density 2 the default 4dp becomes
      // 8px of shadow height.
      val shadowHeightPx = shadowHeight.toPx()
      // At the call site this is the bar's corner radius, so at density 2 a 5dp radius insets the
      // shadow by 10px on each side.
      val shadowRadius = cornerRadius.toPx()

      // Thin, low-alpha dark gradient just below the bottom edge
      val shadowBrush =
          Brush.verticalGradient(
              colors = listOf(Color.Black.copy(alpha = startAlpha), Color.Transparent),
              startY = size.height,
              endY = size.height + shadowHeightPx,
          )

      // The rectangle lies entirely below the bar, from y = size.height to size.height +
      // shadowHeightPx. For a 300px-wide bar with a 10px inset it is 280px wide, which keeps it
      // clear of the rounded corners. It is drawn by a modifier placed before clip in the chain,
      // so the rounded clip does not cut it off.
      drawRect(
          brush = shadowBrush,
          topLeft = Offset(shadowRadius, size.height),
          size = Size(size.width - shadowRadius * 2, shadowHeightPx),
      )
    }
