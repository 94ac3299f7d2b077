// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its links (Link, ExternalLink).
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.hoverable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.theme.linkStyle

@Composable
fun Link(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  style: LinkStyle = JewelTheme.linkStyle,
) {
  LinkImpl(text, onClick, modifier, enabled, textStyle, style, suffix = "")
}

/** A link to a web page, marked with an arrow. */
@Composable
fun ExternalLink(
  text: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  style: LinkStyle = JewelTheme.linkStyle,
  onClick: () -> Unit,
) {
  // The arrow is appended to the text as characters. Jewel draws the external-link mark as an icon
  // after the text.
  LinkImpl(text, onClick, modifier, enabled, textStyle, style, suffix = " " + style.icons.externalLink)
}

@Composable
private fun LinkImpl(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier,
  enabled: Boolean,
  textStyle: TextStyle,
  style: LinkStyle,
  suffix: String,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val colors = style.colors
  // The colour follows only enabled, pressed and hovered, and the link never takes focus. Jewel's
  // links are focusable and have a focused colour.
  val color =
    when {
      !enabled -> colors.contentDisabled
      pressed -> colors.contentPressed
      hovered -> colors.contentHovered
      else -> colors.content
    }
  val underline = enabled && (style.underlineBehavior == LinkUnderlineBehavior.ShowAlways || hovered)
  Text(
    text + suffix,
    modifier =
      modifier
        .hoverable(interactionSource, enabled)
        .pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
        .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick),
    color = color,
    textDecoration = if (underline) TextDecoration.Underline else null,
    style = textStyle,
  )
}
