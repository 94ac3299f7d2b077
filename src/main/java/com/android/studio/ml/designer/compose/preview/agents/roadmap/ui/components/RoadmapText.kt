package com.android.studio.ml.designer.compose.preview.agents.roadmap.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import org.jetbrains.jewel.ui.component.Text

/**
 * Applies consistent roadmap text styling based on intent.
 *
 * @param text Text to render.
 * @param style Semantic style for size/spacing.
 * @param modifier Optional modifier.
 * @param color Optional explicit color override.
 * @param fontWeight Optional fontWeight override.
 * @param maxLines Maximum lines to render.
 * @param overflow Overflow strategy when text exceeds max lines.
 * @param useTabularNumbers Whether number-heavy text should use tabular numerals.
 * @param onTextLayout Optional measurement callback.
 */
@Composable
fun RoadmapText(
    text: String,
    style: RoadmapTextStyle,
    modifier: Modifier = Modifier,
    color: Color? = null,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    useTabularNumbers: Boolean = false,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val resolvedStyle = style.resolveStyle(useTabularNumbers)
    // A null color means the style's default color, so callers pass a color only to override it.
    val resolvedColor = color ?: style.defaultColor()
    // A null weight falls back to the style's own weight rather than to the Text default.
    val resolvedWeight = fontWeight ?: style.fontWeight
    // softWrap is always on. With the default maxLines of Int.MAX_VALUE the text never truncates,
    // so Ellipsis only takes effect once a caller sets a limit.
    Text(
        text = text,
        modifier = modifier,
        color = resolvedColor,
        fontWeight = resolvedWeight,
        overflow = overflow,
        softWrap = true,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
        style = resolvedStyle,
    )
}
