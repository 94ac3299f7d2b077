package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.aiplugin.primitives.TextColor
import kotlin.math.PI
import kotlin.math.sin

/** A colour swatch of the gutter: where it sits (in the gutter's coordinates) and its colour. */
data class ColorPreview(val rect: Rect, val color: Color)

/** Geometry and drawing of diff blocks: line backgrounds, hidden-lines waves, colour swatches. */
object DiffDrawingUtils {
  val COLOR_PREVIEW_CORNER_RADIUS_DP: Dp = 3.dp
  private val SWATCH_SIZE = 10.dp

  /** One swatch per colour literal, beside its line; empty until the text is laid out. */
  @Composable
  fun rememberColorPreviewsState(textLayoutResult: TextLayoutResult?, colors: List<TextColor>, contentPadding: PaddingValues): State<List<ColorPreview>> {
    val density = LocalDensity.current
    return remember(textLayoutResult, colors, contentPadding, density) {
      derivedStateOf {
        val layout = textLayoutResult ?: return@derivedStateOf emptyList()
        val top = with(density) { contentPadding.calculateTopPadding().toPx() }
        val size = with(density) { SWATCH_SIZE.toPx() }
        colors.mapNotNull { textColor ->
          if (textColor.range.first >= layout.layoutInput.text.length) return@mapNotNull null
          val line = layout.getLineForOffset(textColor.range.first)
          val center = top + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2
          ColorPreview(Rect(Offset(1f, center - size / 2), Size(size, size)), textColor.color)
        }.distinctBy { it.rect.top }
      }
    }
  }

  /** A full-width rectangle for each added and removed line, in its colour. */
  fun createPlusMinusRects(layout: TextLayoutResult, insertedLines: List<Int>, deletedLines: List<Int>, styles: DiffStyles): List<Pair<Rect, Color>> =
    insertedLines.groupToRegions().mapNotNull { (a, b) -> layout.getRectForLinesOrNull(a, b)?.let { it to styles.addedStyle.background } } +
      deletedLines.groupToRegions().mapNotNull { (a, b) -> layout.getRectForLinesOrNull(a, b)?.let { it to styles.removedStyle.background } }

  /** The bounds of each hidden-lines marker line. */
  fun createSquigglyRects(layout: TextLayoutResult, hiddenLines: List<Int>): List<Rect> = hiddenLines.mapNotNull { layout.getRectForLinesOrNull(it, it) }

  /** Paints the line backgrounds across the whole width and a grey wave through each hidden-lines line. */
  fun drawDiffBackground(drawScope: DrawScope, plusMinusRects: List<Pair<Rect, Color>>, squigglyRects: List<Rect>, size: Size) =
    with(drawScope) {
      for ((rect, color) in plusMinusRects) {
        if (color != Color.Unspecified) drawRect(color, topLeft = Offset(0f, rect.top), size = Size(size.width, rect.height))
      }
      for (rect in squigglyRects) {
        val path = Path().apply { moveTo(rect.right + 8f, rect.center.y) }
        var x = rect.right + 8f
        while (x < size.width) {
          x += 2f
          path.lineTo(x, rect.center.y + 3f * sin(x * 2 * PI / 15).toFloat())
        }
        drawPath(path, Color.Gray, style = Stroke(width = 1f))
      }
    }
}
