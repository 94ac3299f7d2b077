package com.google.studiobot.ui.trajectory

import androidx.compose.ui.graphics.Color

/** The colours of the "thinking" placeholder rows: the row, and the two colours of its moving highlight. */
data class ShimmerColors(val base: Color, val highlight: Color, val trailingHighlight: Color)
