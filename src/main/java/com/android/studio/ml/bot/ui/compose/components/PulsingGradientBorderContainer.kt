/*
 * Draws a rounded border whose colour can pulse in opacity and whose width grows while the
 * effect's target state is Visible. An infinite transition moves alpha between 0.4 and 1, and the
 * current alpha becomes the border colour's alpha. The border width changes with the target state
 * even when animateBorderColor is false.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility

/**
 * [content] inside a rounded border of [baseColor] that pulses while [effectVisibility] is
 * Visible (and [animateBorderColor]); otherwise a plain border.
 */
@Composable
fun PulsingGradientBorderContainer(
  effectVisibility: MutableTransitionState<EffectVisibility>,
  cornerRadius: Dp,
  modifier: Modifier = Modifier,
  baseColor: Color,
  animateBorderColor: Boolean = true,
  content: @Composable () -> Unit,
) {
  val pulsing = effectVisibility.targetState == EffectVisibility.Visible
  // This transition is created on every composition, whether the border is pulsing or not, so
  // alpha keeps animating even when it is unused.
  val transition = rememberInfiniteTransition(label = "pulsingBorder")
  // Goes from 0.4 to 1 in 900 ms, then back in reverse, so one full pulse takes 1.8 s.
  val alpha by
    transition.animateFloat(
      initialValue = 0.4f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
      label = "pulsingBorderAlpha",
    )
  // Example: baseColor at full opacity while pulsing with alpha 0.7 draws at 0.7; when not
  // pulsing, or with animateBorderColor false, the colour stays unchanged.
  val color = if (pulsing && animateBorderColor) baseColor.copy(alpha = alpha) else baseColor
  // The border is 2.dp while pulsing and 1.dp otherwise, so the border's width changes when the
  // state changes.
  val width = if (pulsing) 2.dp else 1.dp
  Box(modifier.border(width, color, RoundedCornerShape(cornerRadius))) { content() }
}
