// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its default and outlined buttons.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

@Composable
fun DefaultButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: ButtonStyle = JewelTheme.defaultButtonStyle,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  content: @Composable RowScope.() -> Unit,
) {
  ButtonImpl(onClick, modifier, enabled, interactionSource, style, textStyle, content)
}

@Composable
fun OutlinedButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  style: ButtonStyle = JewelTheme.outlinedButtonStyle,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  content: @Composable RowScope.() -> Unit,
) {
  ButtonImpl(onClick, modifier, enabled, interactionSource, style, textStyle, content)
}

@Composable
private fun ButtonImpl(
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  interactionSource: MutableInteractionSource,
  style: ButtonStyle,
  textStyle: TextStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val focused by interactionSource.collectIsFocusedAsState()
  val colors = style.colors
  val metrics = style.metrics
  val shape = RoundedCornerShape(metrics.cornerSize)
  val background =
    when {
      !enabled -> colors.backgroundDisabled
      pressed -> colors.backgroundPressed
      hovered -> colors.backgroundHovered
      focused -> colors.backgroundFocused
      else -> colors.background
    }
  val border =
    when {
      !enabled -> colors.borderDisabled
      pressed -> colors.borderPressed
      hovered -> colors.borderHovered
      focused -> colors.borderFocused
      else -> colors.border
    }
  val contentColor =
    when {
      !enabled -> colors.contentDisabled
      pressed -> colors.contentPressed
      hovered -> colors.contentHovered
      focused -> colors.contentFocused
      else -> colors.content
    }
  // No focus ring is drawn, so focus shows only through the focused colours. Jewel's buttons also
  // draw a focus outline around the shape while focused.
  Row(
    modifier
      .defaultMinSize(metrics.minSize.width, metrics.minSize.height)
      .background(background, shape)
      .border(metrics.borderWidth, border, shape)
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(metrics.padding),
    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides contentColor, LocalTextStyle provides textStyle.copy(color = contentColor)) {
      content()
    }
  }
}
