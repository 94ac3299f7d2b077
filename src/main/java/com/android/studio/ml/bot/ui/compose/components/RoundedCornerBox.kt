/*
 * Draws a box whose border, background and clip share one rounded shape, and hands its children a
 * content color through a composition local. Every visual parameter defaults to
 * StudioBotComposeUi.RoundedCornerBox, so callers override only what differs.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.foundation.theme.LocalContentColor

@Composable
fun RoundedCornerBox(
  modifier: Modifier = Modifier,
  contentColor: Color = StudioBotComposeUi.RoundedCornerBox.foreground,
  borderColor: Color = StudioBotComposeUi.RoundedCornerBox.border,
  borderWidth: Dp = StudioBotComposeUi.RoundedCornerBox.borderWidth,
  cornerSize: CornerSize = StudioBotComposeUi.RoundedCornerBox.cornerSize,
  backgroundColor: Color = StudioBotComposeUi.RoundedCornerBox.background,
  padding: PaddingValues = StudioBotComposeUi.RoundedCornerBox.padding,
  contentAlignment: Alignment = Alignment.TopStart,
  content: @Composable () -> Unit,
) {
  // One shape built from cornerSize is reused by border, background and clip, so all three follow
  // the same outline.
  val shape = RoundedCornerShape(cornerSize)
  // Order matters: border and background draw first, then clip confines children to the rounded
  // outline, and padding applies last so it insets the content.
  Box(
    modifier
      .border(borderWidth, borderColor, shape)
      .background(backgroundColor, shape)
      .clip(shape)
      .padding(padding),
    contentAlignment = contentAlignment,
  ) {
    // Descendants that read LocalContentColor get contentColor without it being passed down.
    CompositionLocalProvider(
      LocalContentColor provides contentColor,
      content = { content() },
    )
  }
}
