package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.intellij.openapi.diff.DiffBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Text

/**
 * Two-segment switch between side-by-side and unified diff views; isSplitView decides which
 * segment is highlighted, and onToggle receives the new value only when the choice changes.
 */
@Composable
private fun PlatformDiffToggleContent(
    modifier: Modifier,
    isSplitView: Boolean,
    onToggle: (Boolean) -> Unit
) {
    Row(
        modifier = modifier
            .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
            .background(JewelTheme.globalColors.panelBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Exactly one segment gets this tint, because the two Boxes test opposite conditions.
        val activeBg = JewelTheme.globalColors.outlines.focused.copy(alpha=0.15f)
        val textColor = LocalContentColor.current
        val inactiveTextColor = LocalContentColor.current.copy(alpha=0.5f)

        Box(
            modifier = Modifier
                .background(if (isSplitView) activeBg else Color.Transparent)
                .clickable { 
                    // Clicking the already-active segment does nothing: no settings update and no
                    // callback.
                    if (!isSplitView) {
                        // The setting is updated before onToggle runs, so the callback runs after
                        // the stored choice has changed.
                        PlatformDiffSettings.updateSplitView(true)
                        onToggle(true) 
                    }
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = DiffBundle.message("combined.side.by.side.viewer"),
                color = if (isSplitView) textColor else inactiveTextColor,
                fontSize = 11.sp,
                fontWeight = if (isSplitView) FontWeight.Bold else FontWeight.Normal
            )
        }
        
        Box(
            modifier = Modifier
                .background(if (!isSplitView) activeBg else Color.Transparent)
                .clickable { 
                    if (isSplitView) {
                        PlatformDiffSettings.updateSplitView(false)
                        onToggle(false) 
                    }
                }
                .pointerHoverIcon(PointerIcon.Hand)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = DiffBundle.message("combined.unified.viewer"),
                color = if (!isSplitView) textColor else inactiveTextColor,
                fontSize = 11.sp,
                fontWeight = if (!isSplitView) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
