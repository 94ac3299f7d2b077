// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its icon buttons (IconButton, IconActionButton, ToggleableIconButton) and ActionButton.
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.iconButtonStyle

@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.() -> Unit,
) {
  IconButtonImpl(selected = false, onClick, modifier, enabled, focusable, style, interactionSource, content)
}

/** An icon button that stays pressed while [value] is true. */
@Composable
fun ToggleableIconButton(
  value: Boolean,
  onValueChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable BoxScope.() -> Unit,
) {
  IconButtonImpl(selected = value, { onValueChange(!value) }, modifier, enabled, focusable, style, interactionSource, content)
}

/** An icon button showing [key], with an optional tooltip near the pointer. */
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  iconClass: Class<*> = key.iconClass,
  tooltip: (@Composable () -> Unit)? = null,
) = IconActionButton(key, contentDescription, onClick, modifier, enabled, focusable, style, iconClass, defaultTooltipPlacement(), tooltip)

/** An icon button showing [key], with an optional tooltip placed by [tooltipPlacement]. */
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  focusable: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  iconClass: Class<*> = key.iconClass,
  tooltipPlacement: TooltipPlacement,
  tooltip: (@Composable () -> Unit)? = null,
) {
  val button =
    @Composable {
      IconButton(onClick, modifier, enabled, focusable, style) {
        Icon(key, contentDescription, iconClass = iconClass)
      }
    }
  if (tooltip == null) button() else Tooltip(tooltip = tooltip, tooltipPlacement = tooltipPlacement, content = button)
}

/** A flat button that shows a background only while hovered. */
@Composable
fun ActionButton(
  onClick: () -> Unit,
  tooltip: (@Composable () -> Unit)? = null,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  style: IconButtonStyle = JewelTheme.iconButtonStyle,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable RowScope.() -> Unit,
) {
  val hovered by interactionSource.collectIsHoveredAsState()
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val button =
    @Composable {
      Row(
        modifier
          .background(if (hovered && enabled) style.colors.backgroundHovered else Color.Transparent, shape)
          .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
          .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
      )
    }
  if (tooltip == null) button() else Tooltip(tooltip = tooltip, content = button)
}

@Composable
private fun IconButtonImpl(
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  focusable: Boolean,
  style: IconButtonStyle,
  interactionSource: MutableInteractionSource,
  content: @Composable BoxScope.() -> Unit,
) {
  // The focusable argument is never read, and focus has no look of its own. Colours follow only
  // enabled, pressed, selected and hovered. Jewel's icon buttons honour focusable and have focused
  // colours.
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val colors = style.colors
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val background =
    when {
      !enabled -> colors.backgroundDisabled
      pressed -> colors.backgroundPressed
      selected -> colors.backgroundSelected
      hovered -> colors.backgroundHovered
      else -> colors.background
    }
  val border =
    when {
      !enabled -> colors.borderDisabled
      pressed -> colors.borderPressed
      selected -> colors.borderSelected
      hovered -> colors.borderHovered
      else -> colors.border
    }
  Box(
    modifier
      .defaultMinSize(style.metrics.minSize.width, style.metrics.minSize.height)
      .background(if (background == Color.Unspecified) Color.Transparent else background, shape)
      .border(style.metrics.borderWidth, if (border == Color.Unspecified) Color.Transparent else border, shape)
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    contentAlignment = Alignment.Center,
    content = content,
  )
}
