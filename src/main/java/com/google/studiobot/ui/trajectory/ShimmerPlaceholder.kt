/*
 * Draws an animated two-row loading placeholder on a Canvas, sized from the theme's default text
 * style so each row lines up with a line of text. One looping animation slides a diagonal gradient
 * highlight across both rows. A one-shot animation, started after the first composition, grows the
 * rows from zero width. The second row starts later and stops at 40% of the width. Colors and
 * brush are rebuilt only when the theme's dark flag changes.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.graphics.cssLinearGradient

@Composable
fun ShimmerPlaceholder(modifier: Modifier = Modifier) {
    val infiniteTransition =
        rememberInfiniteTransition(label = "shimmer_placeholder")
    // Runs from -1 to 1 and restarts each 2 s; times the canvas width, a 300 px canvas shifts the
    // highlight from -300 px to +300 px, so the band enters and leaves off-row.
    val gradientXOffset by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = EaseInOut),
        ),
        label = "shimmer_placeholder_offset",
    )
    // Saved state keeps 1f across recreation, so animateFloatAsState starts at full width and the
    // rows do not grow again.
    var targetXScale by rememberSaveable { mutableFloatStateOf(0f) }
    val animatedXScaleFirstRow by animateFloatAsState(
        targetValue = targetXScale,
        animationSpec = tween(durationMillis = 600),
    )
    // Waits 300 ms, then grows for 200 ms, so it finishes at 500 ms, before the first row's 600 ms
    // tween.
    val animatedXScaleSecondRow by animateFloatAsState(
        targetValue = targetXScale,
        animationSpec = tween(durationMillis = 200, delayMillis = 300),
    )
    // Runs once, moving the target from 0 to 1, which starts both tweens; the first frame draws
    // zero-width rows.
    LaunchedEffect(Unit) { targetXScale = 1f }
    val isDark = JewelTheme.isDark
    val thinkingColors = remember(isDark) {
        if (isDark) darkThinkingColors else lightThinkingColors
    }
    val highlightBrush = remember(thinkingColors) {
        // Transparent at both ends with colour only between stops 0.42 and 0.58, so just a narrow
        // band is visible at 35 degrees.
        Brush.cssLinearGradient(
            35.0,
            listOf(
                Color.Transparent,
                thinkingColors.highlight,
                thinkingColors.trailingHighlight,
                Color.Transparent,
            ),
            listOf(0f, 0.42f, 0.58f, 1f),
        )
    }
    val textStyle = JewelTheme.defaultTextStyle
    val density = LocalDensity.current
    val rowHeight = remember(textStyle, density) {
        with(density) { textStyle.fontSize.toDp() }
    }
    val rowGap = remember(textStyle, density) {
        // Spacing is line height minus font size, for example 16 - 13 = 3 dp, giving a canvas of 2
        // * 13 + 3 = 29 dp.
        with(density) { textStyle.lineHeight.toDp() } - rowHeight
    }
    Canvas(
        modifier = modifier
            .height(rowHeight * 2 + rowGap)
            .testTag("trajectory.timeline.content.history.shimmerPlaceholder"),
    ) {
        // Each bar is 4 dp shorter than its row and drawn 2 dp below the row top, leaving 2 dp
        // above and below.
        val rowShimmerHeight = (rowHeight - 4.dp).toPx()
        val rowCornerRadius = CornerRadius(4.dp.toPx())
        val shimmerTranslationX = size.width * gradientXOffset

        fun DrawScope.drawShimmerRow(top: Float, rowWidth: Float) {
            val rowSize = Size(rowWidth, rowShimmerHeight)
            drawRoundRect(
                color = thinkingColors.base,
                topLeft = Offset(x = 0f, y = top),
                size = rowSize,
                cornerRadius = rowCornerRadius,
            )
            // Moves the brush while the counter-offset keeps the highlight shape on the row.
            withTransform(
                transformBlock = { translate(left = shimmerTranslationX, top = 0f) },
            ) {
                drawRoundRect(
                    brush = highlightBrush,
                    topLeft = Offset(x = -shimmerTranslationX, y = top),
                    size = rowSize,
                    cornerRadius = rowCornerRadius,
                )
            }
        }
        // Second row's top skips the first row and the gap, then adds the same 2 dp inset.
        drawShimmerRow(top = 2.dp.toPx(), rowWidth = size.width * animatedXScaleFirstRow)
        drawShimmerRow(
            top = (rowHeight + rowGap + 2.dp).toPx(),
            rowWidth = size.width * 0.4f * animatedXScaleSecondRow,
        )
    }
}

/**
 * Picked over the light palette when JewelTheme reports a dark theme.
 */
private val darkThinkingColors = ShimmerColors(
    Color(0xFF35538F),
    Color(0xFF583D7A),
    Color(0xFF2E436E),
)

private val lightThinkingColors = ShimmerColors(
    Color(0xFFA0BDF8),
    Color(0xFFBFA1F8),
    Color(0xFF88ADF7),
)
