/*
 * Paints a diff block's colour gutter: each preview's rectangle becomes a rounded swatch in its
 * colour, at the coordinates the preview already holds.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/** The gutter left of a diff block: a swatch for each colour literal beside its line. */
@Composable
fun ColorGutter(provider: () -> List<ColorPreview>, cornerRadius: CornerRadius) {
  val previews = provider()
  // The height is the lowest swatch bottom, converted from pixels to dp. No previews gives 0, and
  // the width below also drops to 0.
  val height = with(LocalDensity.current) { (previews.maxOfOrNull { it.rect.bottom } ?: 0f).toDp() }
  Canvas(Modifier.width(if (previews.isEmpty()) 0.dp else 14.dp).height(height)) {
    for (preview in previews) {
      drawRoundRect(preview.color, topLeft = preview.rect.topLeft, size = preview.rect.size, cornerRadius = cornerRadius)
    }
  }
}
