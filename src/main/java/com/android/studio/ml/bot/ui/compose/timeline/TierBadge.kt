/*
 * Draws a tier name as a one-line pill badge. The fill color depends on both the theme and the
 * free-tier flag, and the text color depends on the theme alone.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
fun TierBadge(tierName: String, isFreeTier: Boolean, modifier: Modifier = Modifier) {

    // Four fills in total: dark free, dark paid, light free and light paid each get their own
    // color.
    val backgroundColor =
        if (JewelTheme.isDark) {
            if (isFreeTier) Color(0xFF5A5D63) else Color(0xFF3574F0)
        } else {
            if (isFreeTier) Color(0xFFA8ADBD) else Color(0xFF88ADF7)
        }
    // The text is white on dark themes and black on light ones, whatever the tier.
    val textColor =
        if (JewelTheme.isDark) {
            Color.White
        } else {
            Color.Black
        }

    // Padding comes after background in the chain, so the pill fill also covers the 8dp and 2dp
    // padding. Long names are cut with an ellipsis on one line.
    Text(
        text = tierName,
        modifier =
            modifier
                .background(
                    color = backgroundColor,
                    shape = CircleShape, // Pill shape
                )
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .testTag("chat.timeline.content.tierBanner"),
        color = textColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
