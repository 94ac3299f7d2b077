/*
 * Renders a tool call's header row: an optional icon followed by a title, both dimmed when
 * collapsed. The public overloads take a KeyedIcon or an IconKey, wrap it in a composable lambda
 * (or null when absent) and pass it to the internal overload. That overload builds a ToolTitle and
 * hands both slots to the slot-based ToolIconAndTitle. The slot-based overload lays them out in a
 * vertically centered Row with 4 dp spacing, excluded from text selection. Whether an icon slot
 * exists decides whether the title gets top padding.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

/**
 * Shared by KnownIcon and ToolIcon so both icon kinds render at the same size; the 8 dp term in
 * ToolTitle's offset equals half of this value.
 */
val ToolCallIconSize = 16.dp

@Composable
fun ToolIconAndTitle(
  keyedIcon: KeyedIcon?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  // A null keyedIcon gives a null iconContent, so no icon is drawn and the title is not padded to
  // align with one.
  ToolIconAndTitle(
    iconContent = keyedIcon?.let {
      { KnownIcon(keyedIcon, Modifier.size(ToolCallIconSize).alpha(if (collapsed) 0.7f else 1f)) }
    },
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
    onTextLayout = onTextLayout,
  )
}

@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = icon?.let { { ToolIcon(it, collapsed) } },
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
    onTextLayout = onTextLayout,
  )
}

@Composable
fun ToolIcon(icon: IconKey, collapsed: Boolean) {
  // Passes no content description, and uses the same 0.7 collapsed alpha as the KnownIcon path.
  Icon(
    icon,
    null,
    Modifier.size(ToolCallIconSize).alpha(if (collapsed) 0.7f else 1f)
  )
}

@VisibleForTesting
@Composable
internal fun ToolIconAndTitle(
  iconContent: (@Composable (RowScope.() -> Unit))?,
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = iconContent,
    modifier = modifier,
    titleContent = {
      ToolTitle(
        title = title,
        collapsed = collapsed,
        singleLine = singleLine,
        alignToIcon = iconContent != null,
        onTextLayout = onTextLayout,
      )
    },
  )
}

@Composable
internal fun ToolTitle(
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  alignToIcon: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  val style = JewelTheme.typography.medium
  // Collapsed titles take the tool foreground color, while expanded ones use the theme's normal
  // text color.
  val titleColor = if (collapsed) {
    StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
  } else {
    JewelTheme.globalColors.text.normal
  }
  val overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip
  // Int.MAX_VALUE lets multi-line titles wrap without a limit, so Clip only matters for
  // single-line layouts.
  val maxLines = if (singleLine) 1 else Int.MAX_VALUE
  // The offset is 7 dp minus half the font size. A 13 sp font at a density where 1 sp equals 1 dp
  // gives 8 − 6.5 − 1 = 0.5 dp. Any font of 14 dp or more is clamped to 0.
  val themedModifier =
    if (alignToIcon) {
      // Pads the top of the title so that it sits visually centered next to the icon.
      val offset = (8.dp - with(LocalDensity.current) { style.fontSize.toDp() } / 2f - 1.dp).coerceAtLeast(
        0.dp)
      modifier.padding(top = offset)
    }
    else modifier
  Text(
    text = title,
    modifier = themedModifier,
    color = titleColor,
    overflow = overflow,
    maxLines = maxLines,
    onTextLayout = onTextLayout,
    style = style,
  )
}

@Composable
fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  modifier: Modifier = Modifier,
  titleContent: @Composable () -> Unit,
) {
  DisableSelection {
    // overrideDescendants forces the default pointer over the whole row, even over children that
    // set their own hover icon.
    Row(
      modifier = modifier.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Passes the Row's scope to the icon slot, which runs before the title so the icon stays on
      // the left.
      iconContent?.invoke(this)
      titleContent()
    }
  }
}
