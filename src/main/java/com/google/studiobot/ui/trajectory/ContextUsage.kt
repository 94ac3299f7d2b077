/*
 * Shows a small token-usage label for the context window, with a detail panel holding a progress
 * bar, usage text and an optional compress link. ContextUsageDisplayContainer draws nothing when
 * both used tokens and the token limit are zero or below, and otherwise hands off to
 * ContextUsageDisplay. Hovering the label shows the panel as a lingering tooltip, and clicking it
 * pins the same panel in a popup until it is dismissed. All text and fractions come ready-made
 * from ContextUsageUiState.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.android.tools.adtui.compose.LingeringTooltip
import com.google.studiobot.ui.ContextUsageUiState

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalProgressBar
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun ContextUsageDisplayContainer(
  state: ContextUsageUiState,
  onCompressNow: () -> Unit,
) {
  // Hiding needs both values to be non-positive, so a state with 0 used tokens but a positive
  // limit still renders the label.
  if (state.usedTokens <= 0 && state.tokenLimit <= 0) {
    return
  }
  ContextUsageDisplay(
    state = state,
    onCompressNow = onCompressNow,
  )
}

private const val SHOW_TOKEN_USAGE_AS_PERCENTAGE = false

@Composable
fun ContextUsageDisplay(
  state: ContextUsageUiState,
  modifier: Modifier = Modifier,
  canCompress: Boolean = true,
  onCompressNow: () -> Unit = {},
) {

  // Tracks whether the pinned popup is open. It is held with remember, so it resets to closed when
  // this composable leaves composition.
  var expanded by remember { mutableStateOf(false) }

  DisableSelection {
    val tokenUsage = state.tokenUsageText
    // Lines up the top center of the panel with the top center of the label, moved up 8 dp. The
    // popup below reuses this placement, so the hover and pinned panels appear in the same spot.
    val tooltipPlacement = TooltipPlacement.ComponentRect(
      anchor = Alignment.TopCenter,
      alignment = Alignment.TopCenter,
      offset = DpOffset(0.dp, (-8).dp),
    )

    Box(modifier = modifier.clickable { expanded = true }) {
      // The hover tooltip is turned off while the popup is open, so the panel is not shown twice.
      LingeringTooltip(
        tooltipContent = { ContextUsageTooltip(state, canCompress, onCompressNow) },
        visible = !expanded,
        tooltipPlacement = tooltipPlacement,
      ) {
        Text(
          tokenUsage,
          modifier = Modifier.padding(horizontal = 4.dp),
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.small,
        )
      }
      if (expanded) {
        val positionProvider = tooltipPlacement.positionProvider(Offset.Zero)
        // A dismiss request from the popup, such as a click outside it, closes it by clearing
        // expanded.
        Popup(popupPositionProvider = positionProvider, onDismissRequest = { expanded = false }) {
          TooltipContainer {
            // Only this pinned copy gets a real onDismiss. The hover copy keeps the no-op default,
            // so its link does not change expanded.
            ContextUsageTooltip(
              state, canCompress, onCompressNow,
              onDismiss = { expanded = false }
            )
          }
        }
      }
    }
  }
}

@Composable
private fun ContextUsageTooltip(
  state: ContextUsageUiState,
  canCompress: Boolean,
  onCompressNow: () -> Unit,
  onDismiss: () -> Unit = {},
) {
  Column(
    modifier = Modifier
      .padding(horizontal = 12.dp, vertical = 8.dp)
      .width(260.dp)
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        "Context window",
        fontWeight = FontWeight.Bold,
        style = JewelTheme.defaultTextStyle,
      )
      if (state.shouldShowAutoCompressDescription) {
        // The weighted spacer pushes the auto-compress description to the right edge of the row.
        Spacer(Modifier.weight(1f))
        Text(
          state.autoCompressDescriptionText,
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.small,
        )
      }
    }
    Spacer(Modifier.height(8.dp))

    val notchColor = JewelTheme.globalColors.text.info

    val usageFraction = state.usageFraction
    HorizontalProgressBar(
      usageFraction,
      modifier = Modifier
        .fillMaxWidth()
        .drawWithContent {
          // The bar is drawn first so that the notch is painted on top of its fill.
          drawContent()
          // Vertical notch marking the auto-compress threshold
          if (state.shouldShowAutoCompressDescription
            && state.compressionThresholdFraction > 0f
            && state.compressionThresholdFraction < 1f
          ) {
            // The notch position scales with the bar width: a 300 px bar with a threshold of 0.8
            // puts the line at 240 px. Thresholds of 0 or 1 are skipped above, so the notch never
            // lands on an edge.
            val x = size.width * state.compressionThresholdFraction
            drawLine(
              color = notchColor,
              start = Offset(x, 0f),
              end = Offset(x, size.height),
              strokeWidth = 2.dp.toPx()
            )
          }
        },
    )

    Spacer(Modifier.height(8.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        state.detailedUsageText,
        color = JewelTheme.globalColors.text.info,
        style = JewelTheme.typography.small,
      )
      // Without compression the usage text stands alone in the row.
      if (canCompress) {
        Spacer(Modifier.weight(1f))
        // A click requests compression first and then dismisses, so a pinned popup closes after
        // the request.
        Link(
          text = "Compress now",
          onClick = {
            onCompressNow()
            onDismiss()
          },
          textStyle = JewelTheme.typography.small,
        )
      }
    }
  }
}
