/*
 * Paints a JediTerm text buffer onto a Compose DrawScope as a fixed grid of character cells. draw
 * holds the buffer lock for the whole frame and fills the default background. It then has the
 * buffer feed styled runs to a StyledTextConsumer, which paints each run's background and text and
 * repaints any selected interval with selection colors, before drawing the cursor on top. Colors
 * are resolved through the palette with inverse swapping and dim blending, and constructor colors
 * override palette defaults. Text is split into grapheme clusters so that each lands on its own
 * cell, and a double-width character owns the placeholder cell that follows it.
 */
package com.android.studio.ml.bot.ui.compose.terminal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.jediterm.terminal.HyperlinkStyle
import com.jediterm.terminal.StyledTextConsumer
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.model.CharBuffer
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer
import java.text.BreakIterator

/**
 * charSize is one cell in pixels: a cell's top-left is column times width plus insetX, and row
 * times height plus insetY. Color parameters left Unspecified fall back to the palette defaults,
 * or to fixed gray and blue for the cursor and the selection.
 */
class TerminalRenderer(
  private val textBuffer: TerminalTextBuffer,
  private val styleState: StyleState,
  private val textMeasurer: TextMeasurer,
  private val charSize: Size,
  private val colorPalette: ColorPalette,
  // Color customization (else system theme defaults)
  private val selectionForeground: Color = Color.Unspecified,
  private val selectionBackground: Color = Color.Unspecified,
  private val textStyle: TextStyle = TextStyle(fontFamily = FontFamily.Monospace),
  private val defaultForeground: Color = Color.Unspecified,
  private val defaultBackground: Color = Color.Unspecified,
  // Inset padding around the character grid
  private val insetX: Float = 4f, private val insetY: Float = 2f) {

  // Iterator for Kotlin string indices (UTF-16 code units) to examine character boundaries
  private val breakIterator = BreakIterator.getCharacterInstance()

  /**
   * scrollOrigin and termHeight select which history and screen lines are visible; cursorY is
   * 1-based, while cursorX is a 0-based column.
   */
  fun draw(
    drawScope: DrawScope,
    scrollOrigin: Int,
    termHeight: Int,
    cursorX: Int,
    cursorY: Int,
    isCursorVisible: Boolean,
    cursorShape: com.jediterm.terminal.CursorShape?,
    isFocused: Boolean,
    blinkVisible: Boolean,
    selection: TerminalSelection? = null
  ) {
    // The lock spans every read of the buffer in this frame, including getLine for the cursor, and
    // the finally block releases it even if drawing throws.
    textBuffer.lock()
    try {
      // If neither an explicit color nor the palette lookup yields a color, defaultBg stays
      // Unspecified and no base fill is painted.
      val defaultBg =
        if (defaultBackground != Color.Unspecified) defaultBackground else getWindowBackground()
      val defaultFg =
        if (defaultForeground != Color.Unspecified) defaultForeground else getWindowForeground()

      // 1. Draw the overall background
      if (defaultBg != Color.Unspecified) {
        // This full fill lets later steps skip cells whose background equals defaultBg.
        drawScope.drawRect(defaultBg)
      }

      // 2. Drive consumer to draw text and backgrounds from the screen and history
      textBuffer.processHistoryAndScreenLines(
        scrollOrigin,
        termHeight,
        object : StyledTextConsumer {
          override fun consume(
            x: Int,
            y: Int,
            style: com.jediterm.terminal.TextStyle,
            characters: CharBuffer,
            startRow: Int
          ) {
            // row is relative to the top of the visible area, while selection.intersect works on
            // absolute lines, hence row + scrollOrigin.
            val row = y - startRow
            drawCharacters(drawScope, x, row, style, characters, defaultFg, defaultBg)
            // Redraw the selected part of the run on top with selection colors
            val interval =
              selection?.intersect(x, row + scrollOrigin, characters.length()) ?: return
            // interval.first is an absolute column and interval.second is used as a length. For
            // example, a 10-cell run at x = 5 with a selection starting at column 8 and covering 4
            // cells gives subBuffer(3, 4).
            drawCharacters(
              drawScope,
              interval.first,
              row,
              style,
              characters.subBuffer(interval.first - x, interval.second),
              defaultFg,
              defaultBg,
              isSelection = true)
          }

          override fun consumeNul(
            x: Int,
            y: Int,
            nulIndex: Int,
            style: com.jediterm.terminal.TextStyle,
            characters: CharBuffer,
            startRow: Int
          ) {
            // Nul cells have no glyphs, so only their background and any selection over them are
            // painted.
            val row = y - startRow
            drawBackground(drawScope, x, row, style, characters.length(), defaultFg, defaultBg)
            val interval =
              selection?.intersect(nulIndex, row + scrollOrigin, characters.length()) ?: return
            drawBackground(
              drawScope,
              interval.first,
              row,
              style,
              interval.second,
              defaultFg,
              defaultBg,
              isSelection = true)
          }

          override fun consumeQueue(x: Int, y: Int, nulIndex: Int, startRow: Int) {
            // Cells past the end of the line keep the overall background
          }
        })


      // 3. Draw the cursor
      if (isCursorVisible) {
        // Converts the 1-based cursor line to a screen row. For example, cursorY = 5 with
        // scrollOrigin = 0 gives row 4, and rows outside 0 until termHeight draw no cursor.
        val screenCursorY = (cursorY - 1) - scrollOrigin
        if (screenCursorY in 0 until termHeight) {
          val line = textBuffer.getLine(cursorY - 1)
          var charWidth = 1
          // The cursor spans two cells when the next cell is the placeholder of a double-width
          // character.
          if (cursorX < line.length() && cursorX + 1 < line.length()) {
            if (line.charAt(cursorX + 1) == DWC_PLACEHOLDER) {
              charWidth = 2
            }
          }
          // Default to BLINK_BLOCK shape if none is provided
          val shape = cursorShape ?: com.jediterm.terminal.CursorShape.BLINK_BLOCK
          val isBlinking = shape.isBlinking()
          // An unfocused cursor is always drawn, hollow and without blinking. A focused blinking
          // shape is hidden while blinkVisible is false.
          val shouldDrawCursor = if (!isFocused) true else (!isBlinking || blinkVisible)

          if (shouldDrawCursor) {
            // Falls back to gray when no default foreground could be resolved.
            val cursorColor = if (defaultFg != Color.Unspecified) defaultFg else Color.Gray

            drawCursor(
              drawScope,
              cursorX,
              screenCursorY,
              charWidth,
              shape,
              !isFocused,
              cursorColor
            )

            // If cursor is focused and block style, overlay the inverted character
            if (isFocused && (shape == com.jediterm.terminal.CursorShape.BLINK_BLOCK || shape == com.jediterm.terminal.CursorShape.STEADY_BLOCK)) {
              // Over a solid block the character is redrawn with INVERSE toggled, so its colors
              // swap and it stays readable against the cursor color.
              val lineStr = line.text
              if (cursorX < lineStr.length) {
                val t = line.getStyleAt(cursorX) ?: com.jediterm.terminal.TextStyle.EMPTY
                val invertedStyle =
                  t.toBuilder()
                    .setOption(
                      com.jediterm.terminal.TextStyle.Option.INVERSE,
                      !t.hasOption(com.jediterm.terminal.TextStyle.Option.INVERSE))
                    .build()

                // For a double-width character the placeholder is taken too, and drawCharacters
                // strips it but still counts it as a cell.
                val cursorCharStr =
                  if (charWidth == 2 && cursorX + 1 < lineStr.length) {
                    lineStr.substring(cursorX, cursorX + 2)
                  } else {
                    lineStr.substring(cursorX, cursorX + 1)
                  }

                drawCharacters(
                  drawScope,
                  cursorX,
                  screenCursorY,
                  invertedStyle,
                  CharBuffer(cursorCharStr),
                  defaultFg,
                  defaultBg,
                  isSelection = false
                )
              }
            }
          }
        }
      }
    } finally {
      textBuffer.unlock()
    }
  }

  /**
   * Any exception from the palette or the style state yields Unspecified, which callers treat as
   * "draw nothing".
   */
  private fun getWindowBackground(): Color {
    return try {
      val bgColor = colorPalette.getBackground(styleState.getDefaultBackground())
      bgColor.toComposeColor()
    } catch (e: Exception) {
      Color.Unspecified
    }
  }

  private fun getWindowForeground(): Color {
    return try {
      val fgColor = colorPalette.getForeground(styleState.getDefaultForeground())
      fgColor.toComposeColor()
    } catch (e: Exception) {
      Color.Unspecified
    }
  }

  /**
   * The width in cells (1 or 2) scales only the block and underline shapes. The vertical bar is
   * always 2 pixels wide at the left edge of the cell.
   */
  private fun drawCursor(
    drawScope: DrawScope,
    x: Int,
    y: Int,
    width: Int,
    shape: com.jediterm.terminal.CursorShape,
    isHollow: Boolean,
    cursorColor: Color) {
    // Rows above the visible area are skipped.
    if (y < 0) return
    val pixW = width * charSize.width
    val pixH = charSize.height

    when (shape) {
      com.jediterm.terminal.CursorShape.BLINK_BLOCK,
      com.jediterm.terminal.CursorShape.STEADY_BLOCK -> {
        if (isHollow) {
          // Hollow border block
          drawScope.drawRect(
            color = cursorColor,
            topLeft = Offset(getPixelX(x), getPixelY(y)),
            size = Size(pixW, pixH),
            style = Stroke(width = 1f)
          )
        } else {
          // Solid block
          drawScope.drawRect(
            color = cursorColor,
            topLeft = Offset(getPixelX(x), getPixelY(y)),
            size = Size(pixW, pixH)
          )
        }
      }

      com.jediterm.terminal.CursorShape.BLINK_UNDERLINE,
      com.jediterm.terminal.CursorShape.STEADY_UNDERLINE -> {
        // The bar sits at the bottom 2 pixels of the cell. With a cell height of 20 and insetY 2,
        // row 3 ends at 82, so the bar's top is at 80.
        drawScope.drawRect(
          color = cursorColor,
          topLeft = Offset(getPixelX(x), getPixelY(y + 1) - 2f),
          size = Size(pixW, 2f)
        )
      }

      com.jediterm.terminal.CursorShape.BLINK_VERTICAL_BAR,
      com.jediterm.terminal.CursorShape.STEADY_VERTICAL_BAR -> {
        drawScope.drawRect(
          color = cursorColor,
          topLeft = Offset(getPixelX(x), getPixelY(y)),
          size = Size(2f, pixH)
        )
      }
    }
  }

  // Splits a run of characters into grapheme clusters via BreakIterator so that each cluster is
  // drawn at the pixel position of its own terminal cell.
  private fun drawCharacters(
    drawScope: DrawScope,
    x: Int,
    row: Int,
    style: com.jediterm.terminal.TextStyle,
    characters: CharBuffer,
    defaultFg: Color,
    defaultBg: Color,
    isSelection: Boolean = false
  ) {
    // An empty run or a HIDDEN style paints nothing, not even a background.
    val length = characters.length()
    if (length == 0) return
    if (style.hasOption(com.jediterm.terminal.TextStyle.Option.HIDDEN)) return

    // A hyperlink whose highlight mode is ALWAYS is drawn entirely with its highlight style.
    val baseStyle =
      if (style is HyperlinkStyle && style.highlightMode == HyperlinkStyle.HighlightMode.ALWAYS) {
        style.highlightStyle
      } else {
        style
      }

    val isInverse = baseStyle.hasOption(com.jediterm.terminal.TextStyle.Option.INVERSE)
    val isDim = baseStyle.hasOption(com.jediterm.terminal.TextStyle.Option.DIM)

    // Background color is resolved first; the selection foreground depends on it
    val bgColor =
      if (isSelection) {
        if (selectionBackground != Color.Unspecified) selectionBackground
        else Color(82f / 255f, 109f / 255f, 165f / 255f) // Default selection blue
      } else {
        getBackgroundColor(baseStyle, isInverse, defaultFg, defaultBg)
      }

    // Draw the cell background unless it is unspecified, transparent or the default background
    // (selections are always drawn)
    if (bgColor != Color.Unspecified && bgColor != Color.Transparent) {
      // Cells matching defaultBg are skipped because the full fill in draw already covered them,
      // while selection rectangles must always cover the base text.
      if (isSelection || bgColor != defaultBg) {
        drawScope.drawRect(
          color = bgColor,
          topLeft = Offset(getPixelX(x), getPixelY(row)),
          size = Size(length * charSize.width, charSize.height)
        )
      }
    }

    // Selected text uses the selection foreground, else the style color on a translucent
    // selection background and white on an opaque one
    val fgColor =
      if (isSelection) {
        // For example, a selectionBackground with alpha 0.5 keeps the run's own text color, but
        // the opaque default blue switches the text to white.
        if (selectionForeground != Color.Unspecified) selectionForeground
        else if (bgColor.alpha < 1.0f) getForegroundColor(baseStyle, isInverse, isDim, defaultFg, defaultBg)
        else Color.White // White text for contrast on an opaque selection background
      } else {
        getForegroundColor(baseStyle, isInverse, isDim, defaultFg, defaultBg)
      }

    val textStr = characters.toString()
    val fontWeight =
      if (baseStyle.hasOption(com.jediterm.terminal.TextStyle.Option.BOLD)) {
        FontWeight.Bold
      } else {
        FontWeight.Normal
      }
    val fontStyle =
      if (baseStyle.hasOption(com.jediterm.terminal.TextStyle.Option.ITALIC)) {
        FontStyle.Italic
      } else {
        FontStyle.Normal
      }
    val textDecoration =
      if (baseStyle.hasOption(com.jediterm.terminal.TextStyle.Option.UNDERLINED)) {
        TextDecoration.Underline
      } else {
        TextDecoration.None
      }

    // Centered line-height alignment with no trimming keeps glyphs vertically centered in the
    // cell.
    val customTextStyle =
      textStyle.copy(
        color = fgColor,
        fontWeight = fontWeight,
        fontStyle = fontStyle,
        textDecoration = textDecoration,
        lineHeightStyle =
          androidx.compose.ui.text.style.LineHeightStyle(
            alignment = androidx.compose.ui.text.style.LineHeightStyle.Alignment.Center,
            trim = androidx.compose.ui.text.style.LineHeightStyle.Trim.None)
      )

    // The iterator is a shared field, so setText resets its state for this run before walking the
    // cluster boundaries.
    breakIterator.setText(textStr)
    var start = breakIterator.first()
    var end = breakIterator.next()

    while (end != BreakIterator.DONE) {
      // Ensure we include the trailing placeholder of a DWC character.
      // If a BreakIterator cluster ends right before a placeholder, include it.
      while (end < textStr.length && textStr[end] == DWC_PLACEHOLDER) {
        end++
      }

      // Check if this token is a DWC character (first char may be placeholder, or next is
      // placeholder)
      // Look for placeholder starting from the beginning of the token
      val firstPlaceholder = textStr.indexOf(DWC_PLACEHOLDER, start)
      // This is true only when a placeholder lies inside the current cluster; a placeholder found
      // beyond end belongs to a later cluster.
      val isDwc = firstPlaceholder >= start && firstPlaceholder < end

      val clusterText = if (isDwc) {
          textStr.substring(start, end).filter { it != DWC_PLACEHOLDER }
      } else {
          textStr.substring(start, end)
      }

      // A cluster of placeholders alone leaves empty text and is not drawn, but start still
      // advances so later clusters keep their columns.
      if (clusterText.isNotEmpty()) {
        // Number of cells the cluster occupies, placeholders included
        val numUtf16Chars = end - start

        val startX = getPixelX(x + start)

        val measured = textMeasurer.measure(AnnotatedString(clusterText), customTextStyle)

        // Narrow glyphs in multi-cell clusters are centered. With a cell width of 10, two cells
        // give a target of 20, so a glyph measuring 14 is shifted right by 3. Wider glyphs stay
        // left-aligned.
        val xOffset =
          if (numUtf16Chars >= 2) {
            val targetWidth = numUtf16Chars * charSize.width
            val diff = targetWidth - measured.size.width
            if (diff > 0) diff / 2f else 0f
          } else {
            0f
          }
        drawScope.drawText(measured, topLeft = Offset(startX + xOffset, getPixelY(row)))
      }

      start = end
      end = breakIterator.next()
    }
  }

  /**
   * Uses the same color and skip rules as drawCharacters but paints no text; a hyperlink highlight
   * style is not applied here.
   */
  private fun drawBackground(
    drawScope: DrawScope,
    x: Int,
    row: Int,
    style: com.jediterm.terminal.TextStyle,
    length: Int,
    defaultFg: Color,
    defaultBg: Color,
    isSelection: Boolean = false
  ) {
    if (style.hasOption(com.jediterm.terminal.TextStyle.Option.HIDDEN)) return
    val isInverse = style.hasOption(com.jediterm.terminal.TextStyle.Option.INVERSE)
    val bgColor =
      if (isSelection) {
        if (selectionBackground != Color.Unspecified) selectionBackground
        else Color(82f / 255f, 109f / 255f, 165f / 255f)
      } else {
        getBackgroundColor(style, isInverse, defaultFg, defaultBg)
      }

    if (bgColor != Color.Unspecified && bgColor != Color.Transparent) {
      if (isSelection || bgColor != defaultBg) {
        drawScope.drawRect(
          color = bgColor,
          topLeft = Offset(getPixelX(x), getPixelY(row)),
          size = Size(length * charSize.width, charSize.height)
        )
      }
    }
  }

  /**
   * For example, a cell width of 8 and insetX 4 put column 3 at 28 pixels.
   */
  private fun getPixelX(x: Int): Float {
    return x * charSize.width + insetX
  }

  private fun getPixelY(y: Int): Float {
    return y * charSize.height + insetY
  }

  /**
   * Inverse takes the style's background slot but still resolves it through getForeground. An
   * unset slot falls back to defaultBg when inverse and to defaultFg otherwise.
   */
  private fun getForegroundColor(
    style: com.jediterm.terminal.TextStyle,
    isInverse: Boolean,
    isDim: Boolean,
    defaultFg: Color,
    defaultBg: Color
  ): Color {
    val fgTermColor: com.jediterm.terminal.TerminalColor? =
      if (isInverse) {
        style.background
      } else {
        style.foreground
      }

    var fgColor =
      if (fgTermColor != null) {
        colorPalette.getForeground(fgTermColor).toComposeColor()
      } else {
        if (isInverse) defaultBg else defaultFg
      }

    if (isDim && fgColor != Color.Unspecified) {
      // Blend foreground halfway toward the background for dim/faint text
      val bgColor = getBackgroundColor(style, isInverse, defaultFg, defaultBg)
      if (bgColor != Color.Unspecified) {
        // Averages each channel with the background and keeps the foreground's alpha, so white on
        // black becomes mid-gray at 0.5.
        fgColor =
          Color(
            red = (fgColor.red + bgColor.red) / 2f,
            green = (fgColor.green + bgColor.green) / 2f,
            blue = (fgColor.blue + bgColor.blue) / 2f,
            alpha = fgColor.alpha)
      }
    }

    return fgColor
  }

  /**
   * Mirrors getForegroundColor: inverse reads the foreground slot, and an unset slot falls back to
   * defaultFg when inverse and to defaultBg otherwise.
   */
  private fun getBackgroundColor(
    style: com.jediterm.terminal.TextStyle,
    isInverse: Boolean,
    defaultFg: Color,
    defaultBg: Color
  ): Color {
    val bgTermColor: com.jediterm.terminal.TerminalColor? =
      if (isInverse) {
        style.foreground
      } else {
        style.background
      }

    return if (bgTermColor != null) {
      colorPalette.getBackground(bgTermColor).toComposeColor()
    } else {
      if (isInverse) defaultFg else defaultBg
    }
  }

  /**
   * Scales the 0–255 channels, alpha included, to Compose's 0–1 range.
   */
  private fun com.jediterm.core.Color.toComposeColor(): Color {
    return Color(
      red = this.red / 255f,
      green = this.green / 255f,
      blue = this.blue / 255f,
      alpha = this.alpha / 255f
    )
  }

  companion object {
    // Placeholder cell that follows a double-width character in a terminal line.
    private const val DWC_PLACEHOLDER = '\uE000'
  }
}
