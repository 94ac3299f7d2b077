/*
 * Holds reusable composable lambdas that render a plan's progress in the timeline. The text
 * lambdas run inside an AnimatedContentScope, so callers can pass them as AnimatedContent content.
 * The status icon draws a 16dp marker whose shape depends on the step's state, coloured from the
 * theme's circular progress style.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.circularProgressStyle

object ComposableSingletonsThinkerKt {

  /**
   * Null step text shows as an empty line. Long text is cut to one line with an ellipsis, so it
   * never wraps.
   */
  internal val stepTextLine: @Composable AnimatedContentScope.(String?) -> Unit = { stepText ->
    Text(stepText ?: "", overflow = TextOverflow.Ellipsis, maxLines = 1)
  }

  internal val planStepStatusIcon: @Composable (PlanStep) -> Unit = {
    val drawColor = JewelTheme.circularProgressStyle.color
    when (it.status) {
      // 16dp less 1.5dp of padding on each side leaves a 13dp area, so the radius is 6.5dp. The
      // 1dp stroke is dashed 2dp on and 2dp off.
      PlanStepState.PLANNED -> {
        // Dashed outline circle for a step that has not started yet.
        Box(
          Modifier.size(16.dp).padding(1.5.dp).drawBehind {
            drawCircle(
              color = drawColor,
              radius = size.minDimension / 2,
              style = Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx())),
              ),
            )
          }
        )
      }

      // Unlike the drawn icons, the spinner uses its own default size, not the 16dp box.
      PlanStepState.ONGOING -> {
        CircularProgressIndicator()
      }

      // 16dp less 1dp of padding on each side leaves 14dp, so the filled circle has a 7dp radius.
      PlanStepState.DONE -> {
        // Filled circle with a check mark cleared out of it.
        Box(
          Modifier.size(16.dp).padding(1.dp).drawBehind {
            drawCircle(
              color = drawColor,
              radius = size.minDimension / 2,
              style = Fill,
            )
            // BlendMode.Clear erases the pixels under the stroke instead of painting them, so the
            // check is cut out of the filled circle. This short stroke runs 2.25dp right and
            // 2.25dp down.
            drawLine(
              color = drawColor,
              start = Offset(3.75.dp.toPx(), 7.25.dp.toPx()),
              end = Offset(6.dp.toPx(), 9.5.dp.toPx()),
              strokeWidth = 2.dp.toPx(),
              cap = StrokeCap.Round,
              blendMode = BlendMode.Clear,
            )
            // The long stroke starts at the short stroke's end point (6, 9.5), so their round caps
            // join into one check. It rises 4.25dp over 4.25dp. The coordinates are in the padded
            // 14dp area.
            drawLine(
              color = drawColor,
              start = Offset(6.dp.toPx(), 9.5.dp.toPx()),
              end = Offset(10.25.dp.toPx(), 5.25.dp.toPx()),
              strokeWidth = 2.dp.toPx(),
              cap = StrokeCap.Round,
              blendMode = BlendMode.Clear,
            )
          }
        )
      }
    }
  }

  /**
   * A null label emits nothing, so the animated slot is empty rather than holding a blank Text.
   */
  internal val optionalLabel: @Composable AnimatedContentScope.(String?) -> Unit = { labelText ->
    if (labelText != null) {
      Text(labelText)
    }
  }
}
