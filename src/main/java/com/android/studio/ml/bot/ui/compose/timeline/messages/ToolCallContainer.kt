/*
 * Wraps caller content in a rounded, bordered box for tool call information. Border colour, border
 * width, corner size and padding default to the Tool values in StudioBotComposeUi, or to 6 by 4 dp
 * for padding, and all of them are passed straight to RoundedCornerBox.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox

import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Common container used for grouping tool call information.
 *
 * The container is a styled background / outline box.
 */
@Composable
fun ToolCallContainer(
    modifier: Modifier = Modifier,
    borderColor: Color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
    borderWidth: Dp = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderWidth,
    cornerSize: CornerSize =
      CornerSize(StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.cornerSize),
    contentPadding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
    content: @Composable () -> Unit,
) {
  // The background always comes from the current Jewel tool window colour and the content always
  // sits at the vertical centre of the start edge, so callers can restyle the border, corners and
  // padding but not these two.
  RoundedCornerBox(
    modifier = modifier,
    borderColor = borderColor,
    borderWidth = borderWidth,
    backgroundColor = JewelTheme.globalColors.toolwindowBackground,
    cornerSize = cornerSize,
    padding = contentPadding,
    contentAlignment = Alignment.CenterStart,
    content = content,
  )
}
