// Stands in for the Android plug-in's com.android.tools.adtui.compose.LingeringTooltip: a hover
// tooltip around some content, drawn with Compose foundation's TooltipArea. Callers name its
// parameters in three ways (tooltip/content, tooltipContent/content, content/anchor); each form
// has an overload here.
package com.android.tools.adtui.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalFoundationApi::class)
private val DefaultPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp))

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  visible: Boolean = true,
  tooltipPlacement: TooltipPlacement = DefaultPlacement,
  content: @Composable () -> Unit,
) {
  if (visible) {
    TooltipArea(
      tooltip = {
        val shape = RoundedCornerShape(4.dp)
        Box(
          Modifier.background(Color(0xFFF7F8FA), shape).border(1.dp, Color(0xFFC9CCD6), shape).padding(8.dp)
        ) {
          tooltip()
        }
      },
      modifier = modifier,
      delayMillis = 500,
      tooltipPlacement = tooltipPlacement,
      content = content,
    )
  } else {
    Box(modifier) { content() }
  }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(
  visible: Boolean = true,
  tooltipContent: @Composable () -> Unit,
  tooltipPlacement: TooltipPlacement = DefaultPlacement,
  content: @Composable () -> Unit,
) {
  LingeringTooltip(tooltip = tooltipContent, visible = visible, tooltipPlacement = tooltipPlacement, content = content)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LingeringTooltip(placement: TooltipPlacement, content: @Composable () -> Unit, anchor: @Composable () -> Unit) {
  LingeringTooltip(tooltip = content, tooltipPlacement = placement, content = anchor)
}
