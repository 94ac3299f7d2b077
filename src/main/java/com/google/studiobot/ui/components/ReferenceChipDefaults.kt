package com.google.studiobot.ui.components

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import kotlin.math.ceil

/** How much hidden space the text keeps on each side of a chip's label. */
object ReferenceChipDefaults {
  /**
   * The number of no-break spaces on each side of a label that make room for the chip's padding,
   * its icon and (when [isRemovable]) its remove button.
   */
  fun calculateInlineChipPaddingCount(
    isRemovable: Boolean,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    density: Density,
    chipParams: InlineChipParameters,
  ): Int {
    val spaceWidth = textMeasurer.measure("\u00A0", textStyle).size.width.coerceAtLeast(1)
    val extra =
      with(density) {
        val icon = (chipParams.iconSize + chipParams.elementSpacing).toPx()
        2 * chipParams.horizontalPadding.toPx() + icon + if (isRemovable) icon else 0f
      }
    return ceil(extra / 2 / spaceWidth).toInt()
  }
}
