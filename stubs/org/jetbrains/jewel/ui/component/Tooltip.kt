// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the Tooltip composable, drawn with foundation's TooltipArea.
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor

@OptIn(ExperimentalFoundationApi::class)
internal fun defaultTooltipPlacement(): TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(4.dp, 24.dp))

/** Shows [tooltip] in a small popup near the pointer while it rests on [content]. */
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  content: @Composable () -> Unit,
) = Tooltip(tooltip, modifier, enabled, defaultTooltipPlacement(), content)

/** Shows [tooltip] in a small popup placed by [tooltipPlacement] while the pointer rests on [content]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltipPlacement: TooltipPlacement,
  content: @Composable () -> Unit,
) {
  if (!enabled) {
    Box(modifier) { content() }
    return
  }
  val dark = JewelTheme.isDark
  TooltipArea(
    tooltip = {
      val shape = RoundedCornerShape(4.dp)
      Box(
        Modifier.background(if (dark) androidx.compose.ui.graphics.Color(0xFF2B2D30) else androidx.compose.ui.graphics.Color(0xFF27282E), shape)
          .border(1.dp, JewelTheme.globalColors.borders.normal, shape)
          .padding(horizontal = 8.dp, vertical = 6.dp)
      ) {
        CompositionLocalProvider(LocalContentColor provides androidx.compose.ui.graphics.Color(0xFFDFE1E5)) { tooltip() }
      }
    },
    modifier = modifier,
    delayMillis = 500,
    tooltipPlacement = tooltipPlacement,
    content = content,
  )
}
