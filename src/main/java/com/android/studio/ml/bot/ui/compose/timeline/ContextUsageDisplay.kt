package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import com.android.tools.adtui.compose.LingeringTooltip
import com.google.studiobot.agentsdk.compression.ContextCompressionSettings

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.HorizontalProgressBar
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

/**
 * The token-usage label. Hovering it (via [LingeringTooltip]) shows a breakdown card
 * ([ContextUsageTooltip]) with a progress bar marking [ContextUsageV1.usageFraction] and the
 * detailed usage text; clicking it opens the same card as a popup that stays until dismissed.
 */
@Composable
fun ContextUsageDisplayV1(
  contextUsage: ContextUsageV1,
  modifier: Modifier = Modifier,
  canCompress: Boolean = true,
  onCompressNow: () -> Unit = {},
) {
  // Whether the card is open as a click-triggered popup.
  var expanded by remember { mutableStateOf(false) }
  // The whole label is one clickable target.
  DisableSelection {
    val label = contextUsage.tokenUsageText
    // Open the tooltip card anchored just above the label's top edge.
    val tooltipPlacement =
      TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.TopCenter,
        offset = DpOffset(0.dp, (-8).dp),
      )
    // Clicking while the popup is open leaves expanded true. Only the popup's dismiss request or
    // the link clears it.
    Box(modifier = modifier.clickable { expanded = true }, contentAlignment = Alignment.TopStart) {
      // Only show the hover tooltip while the card is closed.
      LingeringTooltip(
        tooltip = { ContextUsageTooltip(contextUsage, canCompress, onCompressNow) },
        visible = !expanded,
        tooltipPlacement = tooltipPlacement,
      ) {
        Text(
          text = label,
          modifier = Modifier.padding(horizontal = 4.dp),
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.small,
        )
      }
      if (expanded) {
        // The popup reuses the hover card's placement, so the pinned card opens where the tooltip
        // appeared.
        Popup(
          popupPositionProvider = tooltipPlacement.positionProvider(Offset.Zero),
          onDismissRequest = { expanded = false },
          content = {
            TooltipContainer {
              // Only this copy gets a real onDismiss, so "Compress now" can close the popup.
              ContextUsageTooltip(
                contextUsage = contextUsage,
                canCompress = canCompress,
                onCompressNow = onCompressNow,
                onDismiss = { expanded = false },
              )
            }
          },
        )
      }
    }
  }
}

@Composable
private fun ContextUsageTooltip(
  contextUsage: ContextUsageV1,
  canCompress: Boolean,
  onCompressNow: () -> Unit,
  onDismiss: () -> Unit = {},
) {
  // The auto-compaction settings drive both the header and the progress-bar notch.
  val settings = ContextCompressionSettings.getInstance()
  val autoEnabled = settings.automatic
  val contextLength = contextUsage.contextLength
  // A count of zero or less means no raw-token override is set, and the percentage setting applies
  // instead.
  val thresholdCount = settings.getAbsoluteThresholdCount(contextLength)
  // Where the auto-compaction threshold falls along the bar, from either a raw-token override or a
  // percentage. Values outside (0, 1) draw no notch.
  val thresholdFraction =
    when {
      // A positive count takes priority over the percentage. The zero-length guard avoids dividing
      // by zero and yields 0f, which draws no notch. For example, 96000 of a 128000 window gives
      // 0.75.
      thresholdCount > 0 -> if (contextLength > 0) thresholdCount.toFloat() / contextLength else 0f
      else -> settings.getThresholdPercentage(contextLength).toFloat() / 100f
    }
  Column(
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).width(260.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Context window", fontWeight = FontWeight.Bold, style = JewelTheme.defaultTextStyle)
      // With auto-compression on and a window above 16K tokens, right-align the compaction
      // threshold.
      if (autoEnabled && contextLength > 16_384) {
        Spacer(Modifier.weight(1f))
        // A raw-token override reads as an absolute count; the percentage mode reads as a percent.
        val threshold =
          if (thresholdCount > 0) {
            ContextUsageV1.formatTokens(thresholdCount, true)
          } else {
            "${settings.getThresholdPercentage(contextLength)}%"
          }
        Text(
          "Auto-compress at $threshold",
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.small,
        )
      }
    }
    Spacer(Modifier.height(8.dp))
    // The bar shows the fraction of the window in use. With auto-compression on, a vertical notch
    // at the compaction threshold is drawn over the bar's content.
    val notchColor = JewelTheme.globalColors.text.info
    HorizontalProgressBar(
      progress = contextUsage.usageFraction,
      modifier =
        Modifier.fillMaxWidth().drawWithContent {
          // The bar is drawn first so that the notch lands on top of the filled part.
          drawContent()
          // Both ends are excluded, so a threshold at 0% or at or past the full window draws
          // nothing rather than a line on the bar's edge.
          if (autoEnabled && thresholdFraction > 0f && thresholdFraction < 1f) {
            // The notch is in pixels, scaled by the bar's drawn width; 0.75 on a 200px bar puts it
            // at x = 150.
            val x = size.width * thresholdFraction
            drawLine(
              color = notchColor,
              start = Offset(x, 0f),
              end = Offset(x, size.height),
              strokeWidth = 2.dp.toPx(),
            )
          }
        },
    )
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        contextUsage.detailedUsageText,
        color = JewelTheme.globalColors.text.info,
        style = JewelTheme.typography.small,
      )
      // The weighted spacer pushes the link to the card's right edge, past the usage text.
      Spacer(Modifier.weight(1f))
      // The link always runs onCompressNow before onDismiss. In the hover card onDismiss is the
      // default no-op, so only the click-opened popup closes itself.
      Link(
        "Compress now",
        onClick = {
          onCompressNow()
          onDismiss()
        },
        enabled = canCompress,
        textStyle = JewelTheme.typography.small,
      )
    }
  }
}
