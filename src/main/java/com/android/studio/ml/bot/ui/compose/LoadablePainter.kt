package com.android.studio.ml.bot.ui.compose

import androidx.compose.ui.graphics.painter.Painter

/** An image that may still be loading; once loaded it keeps its encoded bytes too. */
sealed class LoadablePainter {
  data object Loading : LoadablePainter()

  data class Loaded(val painter: Painter, val imageBytes: ByteArray) : LoadablePainter()

  data class Failed(val error: Throwable? = null) : LoadablePainter()
}
