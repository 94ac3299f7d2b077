package com.android.studio.ml.bot.ui.compose.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas

/** Draws the content with the saturation [saturation] gives (1 = as is, 0 = grey). */
fun Modifier.saturation(saturation: () -> Float): Modifier =
  drawWithContent {
    val paint = Paint().apply { colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(saturation()) }) }
    drawIntoCanvas { canvas ->
      canvas.saveLayer(androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height), paint)
      drawContent()
      canvas.restore()
    }
  }

/** Draws the content with the given [saturation] (1 = as is, 0 = grey). */
fun Modifier.saturation(saturation: Float): Modifier = saturation { saturation }
