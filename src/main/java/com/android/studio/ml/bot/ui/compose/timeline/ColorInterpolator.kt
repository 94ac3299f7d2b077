package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Mixes colours for animated colour changes. */
object ColorInterpolator {
  /** [from] at [fraction] 0, [to] at 1, linear in between. */
  fun mix(from: Color, to: Color, fraction: Float): Color = lerp(from, to, fraction.coerceIn(0f, 1f))
}
