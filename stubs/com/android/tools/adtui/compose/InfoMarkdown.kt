// Stands in for the Android plug-in's com.android.tools.adtui.compose.InfoMarkdown: Markdown text
// shown in the theme's info colour (or [textColor]), links handed to [onUrlClick].
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.markdown.Markdown

@Composable
fun InfoMarkdown(
  infoContent: String,
  modifier: Modifier = Modifier,
  textColor: Color = Color.Unspecified,
  onUrlClick: (String) -> Unit = {},
) {
  val color = textColor.takeIf { it != Color.Unspecified } ?: JewelTheme.globalColors.text.info
  CompositionLocalProvider(LocalContentColor provides color) {
    Markdown(infoContent, modifier, onUrlClick = onUrlClick)
  }
}
