// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): painter hints, here the coloured badge dot.
package org.jetbrains.jewel.ui.painter.hints

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.foundation.shape.CircleShape
import org.jetbrains.jewel.ui.painter.PainterHint

/** A small dot drawn over the icon's top-right corner. */
class Badge(val color: Color, val shape: Shape = CircleShape) : PainterHint
