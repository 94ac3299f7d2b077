// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the styles of its progress bar and spinner.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import kotlin.time.Duration

class HorizontalProgressBarStyle(
  val colors: HorizontalProgressBarColors,
  val metrics: HorizontalProgressBarMetrics,
  val indeterminateCycleDuration: Duration,
)

class HorizontalProgressBarColors(val track: Color, val progress: Color, val indeterminateBase: Color, val indeterminateHighlight: Color)

class HorizontalProgressBarMetrics(val cornerSize: CornerSize, val minHeight: Dp, val indeterminateHighlightWidth: Dp)

/** A spinner that turns one step per [frameTime]; [size] overrides its default size. */
class CircularProgressStyle(val frameTime: Duration, val color: Color, val size: DpSize? = null)
