/*
 * Draws a rounded border around content, either as a gradient that slides along the border or as a
 * plain colour. The choice depends only on the target state of the visibility transition, so the
 * border switches as soon as a new target is set, without waiting for the transition to finish. An
 * infinite transition drives a phase from 0 to 1; the phase moves both ends of a linear gradient,
 * and the resulting brush becomes the border's brush.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility

/**
 * [content] inside a rounded border: while [visibility] targets Visible, a gradient that moves around in
 * [animationLengthMillis]; otherwise a plain border of [staticBorderColor].
 */
@Composable
fun AnimatedGradientBorderContainer(
  visibility: MutableTransitionState<EffectVisibility>,
  cornerRadius: Dp,
  staticBorderColor: Color,
  modifier: Modifier = Modifier,
  borderWidth: Dp,
  animationLengthMillis: Int,
  content: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(cornerRadius)
  val border =
    if (visibility.targetState == EffectVisibility.Visible) {
      // This transition exists only in the Visible branch. Leaving that branch removes it from the
      // composition, so each return to Visible restarts the phase at 0.
      val transition = rememberInfiniteTransition(label = "gradientBorder")
      val phase by
        transition.animateFloat(
          initialValue = 0f,
          targetValue = 1f,
          animationSpec = infiniteRepeatable(tween(animationLengthMillis, easing = LinearEasing), RepeatMode.Restart),
          label = "gradientBorderPhase",
        )
      // The gradient's span in pixels. Start runs from x = -400 to 0 and end from 0 to 400 (y
      // fixed at 100), so at phase 0.5 the gradient goes from (-200, 0) to (200, 100). The first
      // and last colours are the same, so the area before and after the gradient matches, and the
      // jump from phase 1 back to 0 lines up at x = 0.
      val width = 400f
      Modifier.border(
        borderWidth,
        Brush.linearGradient(
          colors = listOf(Color(0xFF4285F4), Color(0xFF9B72CB), Color(0xFFD96570), Color(0xFF4285F4)),
          start = Offset(phase * width - width, 0f),
          end = Offset(phase * width, width / 4),
        ),
        shape,
      )
    } else {
      // With no animation, the width and shape stay the same, so switching modes does not change
      // the layout.
      Modifier.border(borderWidth, staticBorderColor, shape)
    }
  Box(modifier.then(border)) { content() }
}
