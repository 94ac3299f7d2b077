/*
 * A small round chevron button, filled and outlined with the Jewel theme's panel and border
 * colors, that runs the caller's onClick; its tooltip text doubles as the icon's content
 * description.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A round button floating over the timeline that scrolls it to the bottom. */
@Composable
fun FloatingScrollToolbar(toolTipsText: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
  Tooltip(tooltip = { Text(toolTipsText) }) {
    // The caller's modifier comes first, then padding before size and background, so the 8dp is
    // clear space outside a 28dp circle that both background and border fill.
    IconButton(
      onClick = onClick,
      modifier =
        modifier
          .padding(8.dp)
          .size(28.dp)
          .background(JewelTheme.globalColors.panelBackground, CircleShape)
          .border(1.dp, JewelTheme.globalColors.borders.normal, CircleShape),
    ) {
      Icon(AllIconsKeys.General.ChevronDown, contentDescription = toolTipsText)
    }
  }
}
