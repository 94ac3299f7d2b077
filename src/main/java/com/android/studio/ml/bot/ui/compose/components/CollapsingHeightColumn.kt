/*
 * Clips content to a pixel height limit unless isExpanded is true, and reports whether the content
 * is taller than that limit. The layout step measures the content at full height, records whether
 * it overflows, and decides the reported height. That recorded flag controls whether expandButton
 * appears below the content, and onOverflowDetected passes the flag to the caller.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A column whose [content] is cut at [maxCollapsedHeight] (below [topContentHeight]) until
 * [isExpanded]; [onOverflowDetected] tells whether the content is taller than that, and
 * [expandButton] is shown under it only then. [color] is the background the button sits on.
 */
@Composable
fun CollapsingHeightColumn(
  isExpanded: Boolean,
  color: Color,
  modifier: Modifier = Modifier,
  topContentHeight: Dp = 0.dp,
  maxCollapsedHeight: Dp,
  onOverflowDetected: (Boolean) -> Unit = {},
  expandButton: @Composable ColumnScope.() -> Unit = {},
  content: @Composable () -> Unit,
) {
  // Example: maxCollapsedHeight 100.dp and topContentHeight 20.dp at density 2 give a limit of
  // 240px.
  val limitPx = with(LocalDensity.current) { (maxCollapsedHeight + topContentHeight).roundToPx() }
  var isOverflowing by remember { mutableStateOf(false) }
  // Keyed on the flag, so the callback runs once at first composition (with false) and again only
  // when the flag flips, not on every measure pass.
  LaunchedEffect(isOverflowing) { onOverflowDetected(isOverflowing) }
  Column(modifier) {
    Box(
      Modifier.fillMaxWidth()
        .layout { measurable, constraints ->
          val placeable = measurable.measure(constraints.copy(maxHeight = androidx.compose.ui.unit.Constraints.Infinity))
          // Writing state during layout: when the value changes, recomposition adds or removes the
          // button below.
          isOverflowing = placeable.height > limitPx
          // Example: content 400px tall with a limit of 240px reports 240px when collapsed and
          // 400px when expanded. Content 150px tall reports 150px either way.
          val height = if (isExpanded) placeable.height else minOf(placeable.height, limitPx)
          layout(placeable.width, height) { placeable.placeRelative(0, 0) }
        }
    ) {
      content()
    }
    // The button depends only on overflow, so it stays visible after expanding and can be used to
    // collapse again.
    if (isOverflowing) {
      Column(Modifier.fillMaxWidth().background(color)) { expandButton() }
    }
  }
}
