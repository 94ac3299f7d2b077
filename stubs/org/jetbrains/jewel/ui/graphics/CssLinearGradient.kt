// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): a linear gradient given as in CSS, by angle.
package org.jetbrains.jewel.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A gradient along [angleDegrees] (CSS convention: 0 points up, 90 to the right), with the gradient line
 * long enough that the corners get the first and last colours.
 */
fun Brush.Companion.cssLinearGradient(angleDegrees: Double, colors: List<Color>, stops: List<Float>? = null): Brush =
  object : ShaderBrush() {
    override fun createShader(size: Size): Shader {
      val rad = Math.toRadians(angleDegrees)
      val dx = sin(rad).toFloat()
      val dy = -cos(rad).toFloat()
      val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
      val center = Offset(size.width / 2f, size.height / 2f)
      return LinearGradientShader(
        from = center - Offset(dx * half, dy * half),
        to = center + Offset(dx * half, dy * half),
        colors = colors,
        colorStops = stops,
      )
    }
  }
