/*
 * Renders a JediTerm text buffer onto a Compose DrawScope. A draw call first fills the default
 * background, then walks the visible history and screen lines through a StyledTextConsumer,
 * splitting each run around the selection. It then draws the cursor and, under a focused block
 * cursor, redraws the character with inverted colors. Colors come from the palette, where inverse
 * swaps the foreground and background slots and dim blends the foreground halfway toward the
 * background. Cell coordinates become pixels as index times cell size plus an inset, and a wide
 * character fills its own cell plus a following placeholder cell.
 */
package com.android.studio.ml.bot.agents.tools.execute.v1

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
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDecoration

import com.jediterm.terminal.CursorShape
import com.jediterm.terminal.HyperlinkStyle
import com.jediterm.terminal.StyledTextConsumer
import com.jediterm.terminal.TextStyle as TerminalTextStyle
import com.jediterm.terminal.emulator.ColorPalette
import com.jediterm.terminal.model.CharBuffer
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer

import java.text.BreakIterator

/**
 * charSize is the pixel size of one cell and drives every coordinate conversion. Any color left
 * Unspecified falls back to palette colors resolved from StyleState, or to fixed fallbacks. insetX
 * and insetY shift all drawing away from the top-left corner.
 */
class TerminalRenderer(
    private val textBuffer: TerminalTextBuffer,
    private val styleState: StyleState,
    private val textMeasurer: TextMeasurer,
    private val charSize: Size,
    private val colorPalette: ColorPalette,
    private val selectionForeground: Color = Color.Unspecified,
    private val selectionBackground: Color = Color.Unspecified,
    private val textStyle: TextStyle = TextStyle(fontFamily = FontFamily.Monospace),
    private val defaultForeground: Color = Color.Unspecified,
    private val defaultBackground: Color = Color.Unspecified,
    private val insetX: Float = 4f,
    private val insetY: Float = 2f
) {
    companion object {
        // Character stored in the buffer for the second half of a double-width character.
        private const val DWC_PLACEHOLDER = '\uE000'
    }

    /**
     * One character-boundary iterator is reused by every drawCharacters call. Each call resets it
     * with setText, so its position is only meaningful within a single call.
     */
    private val breakIterator = BreakIterator.getCharacterInstance()

    /**
     * Draws the terminal content within the given [DrawScope].
     *
     * @param drawScope The scope to draw on.
     * @param scrollOrigin The scroll offset.
     * @param termHeight The number of visible rows.
     * @param cursorX The cursor x position.
     * @param cursorY The cursor y position.
     * @param isCursorVisible Whether the cursor should be visible.
     * @param cursorShape The shape of the cursor.
     * @param isFocused Whether the terminal is focused.
     * @param blinkVisible Whether the blink is in the visible state (for animation).
     * @param selection The current selection, if any.
     */
    fun draw(
        drawScope: DrawScope,
        scrollOrigin: Int,
        termHeight: Int,
        cursorX: Int,
        cursorY: Int,
        isCursorVisible: Boolean,
        cursorShape: CursorShape?,
        isFocused: Boolean,
        blinkVisible: Boolean,
        selection: TerminalSelection? = null,
    ) {
        // The buffer stays locked for the whole draw, covering the line walk and the cursor
        // lookup. unlock sits in finally, so an exception thrown while drawing still releases the
        // lock.
        textBuffer.lock()
        try {
            // Draw Background
            val defaultBg = if (defaultBackground != Color.Unspecified) defaultBackground else getWindowBackground()
            // Explicit constructor colors win. Otherwise the StyleState defaults are resolved
            // through the palette, which yields Unspecified if that lookup throws.
            val defaultFg = if (defaultForeground != Color.Unspecified) defaultForeground else getWindowForeground()

            // With no resolvable default background, nothing is painted here. drawCharacters and
            // drawBackground then paint every run whose color is not Unspecified or Transparent.
            if (defaultBg != Color.Unspecified) {
                drawScope.drawRect(color = defaultBg)
            }

            // The buffer delivers styled runs for termHeight lines starting at scrollOrigin. Text
            // runs go to consume, empty cells to consumeNul.
            textBuffer.processHistoryAndScreenLines(
                scrollOrigin,
                termHeight,
                object : StyledTextConsumer {
                    override fun consume(x: Int, y: Int, style: TerminalTextStyle, characters: CharBuffer, startRowIndex: Int) {
                        // row is the on-screen line used for pixel placement. absY adds
                        // scrollOrigin back, so the run is compared with the selection in the same
                        // coordinates the selection uses.
                        val row = y - startRowIndex
                        val absY = row + scrollOrigin
                        // A selection whose start equals its end is treated as no selection.
                        // intersect yields the selected start column and length within this run,
                        // or null when they do not overlap.
                        val selectionBounds = selection?.takeIf { it.start != it.end }
                            ?.intersect(x, absY, characters.length())
                        if (selectionBounds != null) {
                            val selX = selectionBounds.first
                            val selLen = selectionBounds.second
                            // The run is split into an unselected prefix, the selected middle and
                            // an unselected tail. Example: run at x=2 with length 10, selection
                            // (5,3): the prefix is subBuffer(0,3) at columns 2–4, the middle
                            // subBuffer(3,3) at 5–7, and the tail subBuffer(6,4) at 8–11.
                            if (selX > x) {
                                drawCharacters(drawScope, x, row, style, characters.subBuffer(0, selX - x), defaultFg, defaultBg)
                            }
                            // Clearing both colors means that, when the selection background is
                            // translucent, the selected text falls back to the default foreground
                            // instead of its own color.
                            val selectedStyle = style.toBuilder()
                                .setForeground(null)
                                .setBackground(null)
                                .build()
                            drawCharacters(drawScope, selX, row, selectedStyle, characters.subBuffer(selX - x, selLen), defaultFg, defaultBg, isSelection = true)
                            val tailX = selX + selLen
                            if (tailX < x + characters.length()) {
                                drawCharacters(drawScope, tailX, row, style, characters.subBuffer(tailX - x, characters.length() - (tailX - x)), defaultFg, defaultBg)
                            }
                        } else {
                            drawCharacters(drawScope, x, row, style, characters, defaultFg, defaultBg)
                        }
                    }

                    // Empty cells carry no glyphs, so only their backgrounds are painted, split
                    // around the selection the same way consume splits text runs.
                    override fun consumeNul(x: Int, y: Int, nulIndex: Int, style: TerminalTextStyle, characters: CharBuffer, startRowIndex: Int) {
                        val row = y - startRowIndex
                        val absY = row + scrollOrigin
                        val selectionBounds = selection?.takeIf { it.start != it.end }
                            ?.intersect(x, absY, characters.length())
                        if (selectionBounds != null) {
                            val selX = selectionBounds.first
                            val selLen = selectionBounds.second
                            if (selX > x) {
                                drawBackground(drawScope, x, row, style, selX - x, defaultFg, defaultBg)
                            }
                            drawBackground(drawScope, selX, row, style, selLen, defaultFg, defaultBg, isSelection = true)
                            val tailX = selX + selLen
                            if (tailX < x + characters.length()) {
                                drawBackground(drawScope, tailX, row, style, characters.length() - (tailX - x), defaultFg, defaultBg)
                            }
                        } else {
                            drawBackground(drawScope, x, row, style, characters.length(), defaultFg, defaultBg)
                        }
                    }

                    // Queued cells are ignored; nothing is drawn for them.
                    override fun consumeQueue(x: Int, y: Int, nulIndex: Int, startRowIndex: Int) {}
                }
            )

            // Draw Cursor
            if (isCursorVisible) {
                // Cursor coordinates are 1-indexed; convert to a 0-indexed buffer row.
                val screenRowIndex = cursorY - 1
                // relativeY is the cursor row on screen. Rows scrolled off the visible window fail
                // the range check below and no cursor is drawn.
                val relativeY = screenRowIndex - scrollOrigin

                if (relativeY >= 0 && relativeY < termHeight) {
                    // Detect double-width character at cursor: if there is a placeholder
                    // char in the buffer at the next column, the cursor cell is a DWC.
                    val line = textBuffer.getLine(screenRowIndex)
                    // Example: with cursorX=4 and a placeholder at column 5, the cursor covers two
                    // cells. The cursorX + 1 test already implies the first bound check.
                    val dwcWidth = if (cursorX < line.length() && cursorX + 1 < line.length() && line.charAt(cursorX + 1) == DWC_PLACEHOLDER) {
                        2
                    } else {
                        1
                    }

                    // A null shape is drawn as a blinking block.
                    val shape = cursorShape ?: CursorShape.BLINK_BLOCK

                    // Handle blinking shapes
                    val isBlinkingShape = shape.isBlinking()
                    // A focused blinking cursor is drawn only in the visible phase of the blink. A
                    // steady or unfocused cursor is drawn on every frame.
                    val shouldDraw = if (isFocused) {
                        !isBlinkingShape || blinkVisible
                    } else {
                        // Unfocused: draw outline (steady) - always visible of course
                        true
                    }

                    if (shouldDraw) {
                        // Resolve theme default foreground for cursor color/text inversion
                        val cursorColor = if (defaultFg != Color.Unspecified) defaultFg else Color.Gray
                        // Losing focus makes the cursor hollow, but drawCursor only honours that
                        // for block shapes.
                        drawCursor(drawScope, cursorX, relativeY, dwcWidth, shape, !isFocused, cursorColor)

                        // If cursor is block and focused, invert text color
                        if (isFocused && (shape == CursorShape.BLINK_BLOCK || shape == CursorShape.STEADY_BLOCK)) {
                            val lineObj = line // Already fetched above
                            val text = lineObj.text
                            // A cursor past the end of the line's text is drawn as a bare block,
                            // with no glyph redrawn over it.
                            if (cursorX < text.length) {
                                // INVERSE is toggled, not set, so text that is already inverse
                                // appears in normal colors under the cursor.
                                val currentStyle = lineObj.getStyleAt(cursorX) ?: TerminalTextStyle.EMPTY
                                val invertedStyle = currentStyle.toBuilder()
                                    .setOption(TerminalTextStyle.Option.INVERSE, !currentStyle.hasOption(TerminalTextStyle.Option.INVERSE))
                                    .build()

                                // Draw character over the cursor block with inverted style
                                val charToDraw = if (dwcWidth == 2 && cursorX + 1 < text.length) {
                                    // Both chars are passed, so drawCharacters removes the
                                    // placeholder and centers the wide glyph across both cells.
                                    text.substring(cursorX, cursorX + 2)
                                } else {
                                    text.substring(cursorX, cursorX + 1)
                                }
                                // This is drawn after the cursor rectangle, so the inverted cell
                                // and glyph land on top of the solid block.
                                drawCharacters(drawScope, cursorX, relativeY, invertedStyle, CharBuffer(charToDraw), defaultFg, defaultBg)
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
     * Any exception from the palette or style lookup is turned into Unspecified, which callers
     * treat as "no color".
     */
    private fun getWindowBackground(): Color {
        return try {
            // Try to get window background from color palette
            val bg = colorPalette.getBackground(styleState.getDefaultBackground())
            bg.toComposeColor()
        } catch (_: Exception) {
            Color.Unspecified
        }
    }

    private fun getWindowForeground(): Color {
        return try {
            val fg = colorPalette.getForeground(styleState.getDefaultForeground())
            fg.toComposeColor()
        } catch (_: Exception) {
            Color.Unspecified
        }
    }

    /**
     * Block cursors fill the cell width times widthInCells, or stroke its outline when hollow. The
     * underline is 2 px tall at the bottom of the cell, found as the top of the next row minus 2.
     * The bar is 2 px wide at the cell's left edge.
     */
    private fun drawCursor(drawScope: DrawScope, x: Int, y: Int, widthInCells: Int, shape: CursorShape, isHollow: Boolean, cursorColor: Color) {
        if (y < 0) return
        val pixelWidth = charSize.width * widthInCells
        val pixelHeight = charSize.height

        when (shape) {
            CursorShape.BLINK_BLOCK, CursorShape.STEADY_BLOCK -> {
                if (isHollow) {
                    drawScope.drawRect(
                        color = cursorColor,
                        topLeft = Offset(getPixelX(x), getPixelY(y)),
                        size = Size(pixelWidth, pixelHeight),
                        style = Stroke(width = 1f)
                    )
                } else {
                    drawScope.drawRect(
                        color = cursorColor,
                        topLeft = Offset(getPixelX(x), getPixelY(y)),
                        size = Size(pixelWidth, pixelHeight)
                    )
                }
            }
            CursorShape.BLINK_UNDERLINE, CursorShape.STEADY_UNDERLINE -> {
                drawScope.drawRect(
                    color = cursorColor,
                    topLeft = Offset(getPixelX(x), getPixelY(y + 1) - 2f),
                    size = Size(pixelWidth, 2f)
                )
            }
            CursorShape.BLINK_VERTICAL_BAR, CursorShape.STEADY_VERTICAL_BAR -> {
                drawScope.drawRect(
                    color = cursorColor,
                    topLeft = Offset(getPixelX(x), getPixelY(y)),
                    size = Size(2f, pixelHeight)
                )
            }
        }
    }

    /**
     * Returns without drawing for an empty buffer or HIDDEN text. A hyperlink whose highlight mode
     * is ALWAYS is drawn with its highlight style in place of its own.
     */
    private fun drawCharacters(drawScope: DrawScope, x: Int, row: Int, style: TerminalTextStyle, characters: CharBuffer, defaultFg: Color, defaultBg: Color, isSelection: Boolean = false) {
        val length = characters.length()
        if (length == 0) return
        if (style.hasOption(TerminalTextStyle.Option.HIDDEN)) return

        val style = if (style is HyperlinkStyle && style.highlightMode == HyperlinkStyle.HighlightMode.ALWAYS) {
            style.highlightStyle
        } else {
            style
        }

        val isInverse = style.hasOption(TerminalTextStyle.Option.INVERSE)
        val isDim = style.hasOption(TerminalTextStyle.Option.DIM)

        // Background
        val bgColor = if (isSelection) {
            // Selection uses the configured selection background, or a fixed fallback color when
            // none was given.
            if (selectionBackground != Color.Unspecified) selectionBackground else Color(0xFF526DA5)
        } else {
            getBackgroundColor(style, isInverse, defaultFg, defaultBg)
        }

        // Non-selected runs whose color equals the default background are skipped, because that
        // color was already painted over the whole area. Selected runs are always painted.
        if (bgColor != Color.Unspecified && bgColor != Color.Transparent && (isSelection || bgColor != defaultBg)) {
            drawScope.drawRect(
                color = bgColor,
                topLeft = Offset(getPixelX(x), getPixelY(row)),
                size = Size(length * charSize.width, charSize.height)
            )
        }

        // Foreground
        val fgColor = if (isSelection) {
            // Selected text uses selectionForeground if set. Otherwise, over a translucent
            // selection background it keeps its normal color, and over an opaque one it is drawn
            // in white.
            if (selectionForeground != Color.Unspecified) {
                selectionForeground
            } else if (bgColor.alpha < 1f) {
                getForegroundColor(style, isInverse, isDim, defaultFg, defaultBg)
            } else {
                Color.White
            }
        } else {
            getForegroundColor(style, isInverse, isDim, defaultFg, defaultBg)
        }

        val text = characters.toString()

        val isBold = style.hasOption(TerminalTextStyle.Option.BOLD)
        val isItalic = style.hasOption(TerminalTextStyle.Option.ITALIC)
        val isUnderlined = style.hasOption(TerminalTextStyle.Option.UNDERLINED)

        // The base text style is copied per call with this run's color, weight, slant and
        // underline. The line height is centered and untrimmed, so glyphs sit vertically centered
        // in the cell.
        val styledTextStyle = textStyle.copy(
            color = fgColor,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
            fontStyle = if (isItalic) FontStyle.Italic else FontStyle.Normal,
            textDecoration = if (isUnderlined) TextDecoration.Underline else TextDecoration.None,
            lineHeightStyle = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None
            )
        )

        // The text is walked one grapheme cluster at a time. Any placeholders that follow a
        // cluster are folded into it. Example: "A", wide char, placeholder, "b" yields "A" at
        // offset 0, the wide char spanning offsets 1–2, and "b" at offset 3.
        breakIterator.setText(text)
        var start = breakIterator.first()
        var end = breakIterator.next()

        while (end != BreakIterator.DONE) {
            // Include following placeholders in the current cluster
            while (end < text.length && text[end] == DWC_PLACEHOLDER) {
                end++
            }

            // indexOf searches from start, so only a placeholder inside this cluster's range
            // counts.
            val hasPlaceholder = text.indexOf(DWC_PLACEHOLDER, start) in start..<end
            val cluster = if (hasPlaceholder) {
                text.substring(start, end).filter { it != DWC_PLACEHOLDER }
            } else {
                text.substring(start, end)
            }

            // A cluster made only of placeholders filters to empty and is skipped. start still
            // advances past it below, so later columns stay aligned.
            if (cluster.isNotEmpty()) {
                // The width counts UTF-16 chars including placeholders. A surrogate pair with no
                // placeholder therefore also counts as two cells and is centered.
                val displayWidth = (end - start)
                val pixelX = getPixelX(x + start)

                val measuredText = textMeasurer.measure(
                    text = AnnotatedString(cluster),
                    style = styledTextStyle
                )

                // Center wide clusters within the cells they occupy
                val extraPadding = if (displayWidth < 2) {
                    0f
                } else {
                    // Example: with an 8 px cell and a two-cell cluster the target is 16 px. A
                    // glyph measured at 12 px gets 2 px of left padding. A glyph wider than its
                    // cells gets none.
                    val targetWidth = displayWidth * charSize.width
                    val remaining = targetWidth - measuredText.size.width
                    if (remaining > 0) remaining / 2f else 0f
                }

                drawScope.drawText(
                    measuredText,
                    topLeft = Offset(pixelX + extraPadding, getPixelY(row))
                )
            }

            start = end
            end = breakIterator.next()
        }
    }

    /**
     * Repeats the background rules of drawCharacters for empty cells, without the hyperlink
     * highlight substitution or any text.
     */
    private fun drawBackground(drawScope: DrawScope, x: Int, row: Int, style: TerminalTextStyle, length: Int, defaultFg: Color, defaultBg: Color, isSelection: Boolean = false) {
        if (style.hasOption(TerminalTextStyle.Option.HIDDEN)) return

        // Background only
        val isInverse = style.hasOption(TerminalTextStyle.Option.INVERSE)
        val bgColor = if (isSelection) {
             if (selectionBackground != Color.Unspecified) selectionBackground else Color(0xFF526DA5)
        } else {
             getBackgroundColor(style, isInverse, defaultFg, defaultBg)
        }

        if (bgColor != Color.Unspecified && bgColor != Color.Transparent && (isSelection || bgColor != defaultBg)) {
            drawScope.drawRect(
                color = bgColor,
                topLeft = Offset(getPixelX(x), getPixelY(row)),
                size = Size(length * charSize.width, charSize.height)
            )
        }
    }

    /**
     * Example: column 3 with an 8 px cell and the default inset of 4 gives 28 px.
     */
    private fun getPixelX(x: Int): Float {
        return x * charSize.width + insetX
    }

    private fun getPixelY(y: Int): Float {
        return y * charSize.height + insetY
    }

    /**
     * Inverse reads the background slot as the foreground. A null slot falls back to the default
     * of the swapped role. Dim averages each RGB channel with the resolved background and keeps
     * the original alpha, so red 1.0 over a background red of 0.0 becomes 0.5.
     */
    private fun getForegroundColor(style: TerminalTextStyle, isInverse: Boolean, isDim: Boolean, defaultFg: Color, defaultBg: Color): Color {
        val fg = if (isInverse) style.background else style.foreground
        var color = if (fg != null) {
            colorPalette.getForeground(fg).toComposeColor()
        } else {
            // Default colors
            if (isInverse) defaultBg else defaultFg
        }

        if (isDim && color != Color.Unspecified) {
             val bg = getBackgroundColor(style, isInverse, defaultFg, defaultBg)
             if (bg != Color.Unspecified) {
                 color = Color(
                     red = (color.red + bg.red) / 2f,
                     green = (color.green + bg.green) / 2f,
                     blue = (color.blue + bg.blue) / 2f,
                     alpha = color.alpha
                 )
             }
        }

        return color
    }

    /**
     * Mirror of getForegroundColor: inverse takes the foreground slot, and a null slot falls back
     * to defaultFg under inverse, otherwise to defaultBg.
     */
    private fun getBackgroundColor(style: TerminalTextStyle, isInverse: Boolean, defaultFg: Color, defaultBg: Color): Color {
        val bg = if (isInverse) style.foreground else style.background
        return if (bg != null) {
            colorPalette.getBackground(bg).toComposeColor()
        } else {
            // Default colors
            if (isInverse) defaultFg else defaultBg
        }
    }

    /**
     * Scales each 0–255 channel, alpha included, to the 0–1 range that Compose colors use.
     */
    private fun com.jediterm.core.Color.toComposeColor(): Color {
        return Color(red / 255f, green / 255f, blue / 255f, alpha / 255f)
    }
}
