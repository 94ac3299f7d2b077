// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its progress bars and spinner.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarStyle
import org.jetbrains.jewel.ui.theme.circularProgressStyle
import org.jetbrains.jewel.ui.theme.horizontalProgressBarStyle

/** A bar filled to [progress] (0..1). */
@Composable
fun HorizontalProgressBar(progress: Float, modifier: Modifier = Modifier, style: HorizontalProgressBarStyle = JewelTheme.horizontalProgressBarStyle) {
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Box(modifier.height(style.metrics.minHeight).background(style.colors.track, shape)) {
    Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(style.colors.progress, shape))
  }
}

/** A bar with a highlight running across it, for work of unknown length. */
@Composable
fun IndeterminateHorizontalProgressBar(modifier: Modifier = Modifier, style: HorizontalProgressBarStyle = JewelTheme.horizontalProgressBarStyle) {
  val transition = rememberInfiniteTransition(label = "indeterminate")
  val position by
    transition.animateFloat(
      0f,
      1f,
      infiniteRepeatable(tween(style.indeterminateCycleDuration.inWholeMilliseconds.toInt(), easing = LinearEasing), RepeatMode.Restart),
      label = "position",
    )
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  // The highlight here is a solid block of indeterminateHighlightWidth. Jewel blends the highlight
  // into the base colour with a gradient.
  Box(modifier.height(style.metrics.minHeight).clipToBounds().background(style.colors.indeterminateBase, shape)) {
    Box(
      Modifier.fillMaxHeight()
        .layout { measurable, constraints ->
          val width = style.metrics.indeterminateHighlightWidth.roundToPx().coerceAtMost(constraints.maxWidth)
          val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
          layout(constraints.maxWidth, placeable.height) {
            placeable.place(((constraints.maxWidth + width) * position).toInt() - width, 0)
          }
        }
        .background(style.colors.indeterminateHighlight, shape)
    )
  }
}

/** A turning arc. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, style: CircularProgressStyle = JewelTheme.circularProgressStyle) {
  // This draws one 270-degree arc that jumps between 8 angles, one step per frameTime. Jewel's
  // spinner instead cycles through prebuilt frames of the IntelliJ eight-segment spinner.
  val transition = rememberInfiniteTransition(label = "spinner")
  val steps = 8
  val step by
    transition.animateFloat(
      0f,
      steps.toFloat(),
      infiniteRepeatable(tween((style.frameTime.inWholeMilliseconds * steps).toInt(), easing = LinearEasing)),
      label = "step",
    )
  val size = style.size
  Canvas(if (size != null) modifier.size(size) else modifier.size(16.dp)) {
    val stroke = this.size.minDimension / 8f
    drawArc(
      color = style.color,
      startAngle = step.toInt() * (360f / steps),
      sweepAngle = 270f,
      useCenter = false,
      style = Stroke(width = stroke, cap = StrokeCap.Round),
      topLeft = androidx.compose.ui.geometry.Offset(stroke / 2, stroke / 2),
      size = androidx.compose.ui.geometry.Size(this.size.width - stroke, this.size.height - stroke),
    )
  }
}
