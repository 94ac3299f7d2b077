// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its checkbox rows, radio button rows and chips.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.Outline
import org.jetbrains.jewel.ui.component.styling.CheckboxColors
import org.jetbrains.jewel.ui.component.styling.CheckboxIcons
import org.jetbrains.jewel.ui.component.styling.CheckboxMetrics
import org.jetbrains.jewel.ui.component.styling.LocalCheckboxStyle
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.theme.radioButtonStyle

@Composable
fun CheckboxRow(
  text: String,
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  CheckboxRow(checked, onCheckedChange, modifier, enabled) { Text(text) }
}

@Composable
fun CheckboxRow(
  checked: Boolean,
  onCheckedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  outline: Outline = Outline.None,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  colors: CheckboxColors = LocalCheckboxStyle.current.colors,
  metrics: CheckboxMetrics = LocalCheckboxStyle.current.metrics,
  icons: CheckboxIcons = LocalCheckboxStyle.current.icons,
  textStyle: TextStyle = LocalTextStyle.current,
  verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
  content: @Composable RowScope.() -> Unit,
) {
  val border =
    when (outline) {
      Outline.None -> colors.border
      Outline.Warning -> JewelTheme.globalColors.outlines.warning
      Outline.Error -> JewelTheme.globalColors.outlines.error
    }
  val shape = RoundedCornerShape(3.dp)
  Row(
    modifier.clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Checkbox) {
      onCheckedChange(!checked)
    },
    horizontalArrangement = Arrangement.spacedBy(metrics.iconContentGap),
    verticalAlignment = verticalAlignment,
  ) {
    Box(
      Modifier.size(metrics.checkboxSize)
        .background(if (checked) colors.boxSelected else colors.box, shape)
        .border(1.dp, if (checked) colors.boxSelected else border, shape),
      contentAlignment = Alignment.Center,
    ) {
      // The checkmark is drawn as the text of icons.checkmark.toString(), in fixed white at 12sp.
      // Jewel paints the checkbox from its icon set instead.
      if (checked) BasicText(icons.checkmark.toString(), style = TextStyle(color = Color.White, fontSize = 12.sp))
    }
    val contentColor = if (enabled) colors.content else colors.contentDisabled
    CompositionLocalProvider(LocalContentColor provides contentColor, LocalTextStyle provides textStyle) { content() }
  }
}

@Composable
fun RadioButtonRow(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
  val metrics = JewelTheme.radioButtonStyle.metrics
  val accent = LocalCheckboxStyle.current.colors.boxSelected
  Row(
    modifier.clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick),
    horizontalArrangement = Arrangement.spacedBy(metrics.iconContentGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The fill is always white when not selected, and the selected colour is taken from the
    // checkbox style rather than the radio button style. Both ignore the light or dark theme,
    // unlike Jewel's radio buttons, which take their colours from the theme's radio button style.
    Box(
      Modifier.size(metrics.radioButtonSize)
        .background(if (selected) accent else Color.White, CircleShape)
        .border(1.dp, if (selected) accent else JewelTheme.globalColors.borders.normal, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      if (selected) Box(Modifier.size(6.dp).background(Color.White, CircleShape))
    }
    Text(text, color = if (enabled) Color.Unspecified else JewelTheme.globalColors.text.disabled)
  }
}

/** A rounded, clickable label. */
@Composable
fun Chip(
  onClick: () -> Unit = {},
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  selected: Boolean = false,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  content: @Composable RowScope.() -> Unit,
) {
  val colors = JewelTheme.chipStyle.colors
  val hovered by interactionSource.collectIsHoveredAsState()
  val shape = RoundedCornerShape(100)
  Row(
    modifier
      .background(if (hovered || selected) colors.backgroundHovered else colors.background, shape)
      .border(1.dp, colors.border, shape)
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CompositionLocalProvider(LocalContentColor provides colors.content) { content() }
  }
}
