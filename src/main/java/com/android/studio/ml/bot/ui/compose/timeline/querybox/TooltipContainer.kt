package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The bordered surface of a tooltip-like card (a popup pinned open from a hover tooltip). */
@Composable
fun TooltipContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val shape = RoundedCornerShape(6.dp)
  Box(modifier.background(JewelTheme.globalColors.panelBackground, shape).border(1.dp, JewelTheme.globalColors.borders.normal, shape)) {
    content()
  }
}
