// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its popups (PopupContainer, PopupMenu and its items) and their position providers.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/**
 * A popup with the theme's background, border and shadow. Callers name the popup's properties and position
 * provider in two ways (popupProperties or properties, popupPositionProvider or positionProvider); either works.
 * Without a position provider the popup opens below its anchor, aligned by [horizontalAlignment].
 */
@Composable
fun PopupContainer(
  onDismissRequest: () -> Unit,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  modifier: Modifier = Modifier,
  style: PopupContainerStyle = JewelTheme.popupContainerStyle,
  popupProperties: PopupProperties? = null,
  properties: PopupProperties? = null,
  popupPositionProvider: PopupPositionProvider? = null,
  positionProvider: PopupPositionProvider? = null,
  alignment: Alignment.Horizontal? = null,
  content: @Composable () -> Unit,
) {
  val align = alignment ?: horizontalAlignment
  val provider = popupPositionProvider ?: positionProvider ?: remember(align) { BelowAnchorPositionProvider(align) }
  Popup(
    popupPositionProvider = provider,
    onDismissRequest = onDismissRequest,
    properties = popupProperties ?: properties ?: PopupProperties(focusable = true),
  ) {
    val shape = RoundedCornerShape(style.metrics.cornerSize)
    Box(
      modifier
        .shadow(style.metrics.shadowSize, shape)
        .background(style.colors.background, shape)
        .border(style.metrics.borderWidth, style.colors.border, shape)
        .padding(style.metrics.contentPadding)
    ) {
      content()
    }
  }
}

/** Items of a [PopupMenu], declared in its content block. */
class MenuScope internal constructor() {
  internal val items = mutableListOf<@Composable (close: () -> Unit) -> Unit>()

  fun selectableItem(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
  ) {
    items += { close -> MenuItem(selected, enabled, modifier, { onClick(); close() }, content) }
  }
}

/** A rule between groups of menu items. */
fun MenuScope.separator() {
  items += { _ -> Divider(org.jetbrains.jewel.ui.Orientation.Horizontal, Modifier.padding(vertical = 4.dp)) }
}

/** A popup menu; [onDismissRequest] answers whether the menu may close. */
@Composable
fun PopupMenu(
  onDismissRequest: () -> Boolean,
  horizontalAlignment: Alignment.Horizontal = Alignment.Start,
  modifier: Modifier = Modifier,
  properties: PopupProperties = PopupProperties(focusable = true),
  content: MenuScope.() -> Unit,
) {
  // Items here respond only to clicks. Arrow keys and Enter do nothing, and there are no submenus,
  // icons or keybindings. Jewel's menu also moves among items with the keyboard.
  val scope = MenuScope().apply(content)
  PopupContainer(
    onDismissRequest = { onDismissRequest() },
    horizontalAlignment = horizontalAlignment,
    modifier = modifier.width(androidx.compose.foundation.layout.IntrinsicSize.Max),
    properties = properties,
  ) {
    Column { scope.items.forEach { it { onDismissRequest() } } }
  }
}

@Composable
private fun MenuItem(selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
  val interactionSource = remember { MutableInteractionSource() }
  val hovered by interactionSource.collectIsHoveredAsState()
  val colors = JewelTheme.simpleListItemStyle.colors
  val background = if ((hovered && enabled) || selected) colors.backgroundSelectedActive else Color.Transparent
  Box(
    modifier
      .fillMaxWidth()
      .padding(horizontal = 6.dp)
      .background(background, RoundedCornerShape(4.dp))
      .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
      .padding(horizontal = 8.dp, vertical = 4.dp)
  ) {
    content()
  }
}

/** Places a popup at [offset] (in pixels) from the anchor's corner given by [alignment]; [popupEdgeAlignment] picks the popup's corner put there. */
@Composable
fun rememberPopupPositionProviderAtFixedPosition(
  offset: Offset = Offset.Zero,
  alignment: Alignment = Alignment.TopStart,
  popupEdgeAlignment: Alignment? = null,
): PopupPositionProvider = remember(offset, alignment, popupEdgeAlignment) { FixedPositionProvider(offset, alignment, popupEdgeAlignment ?: alignment) }

private class FixedPositionProvider(val offset: Offset, val anchorAlignment: Alignment, val popupAlignment: Alignment) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val anchorPoint = anchorAlignment.align(IntSize.Zero, anchorBounds.size, layoutDirection)
    val popupPoint = popupAlignment.align(IntSize.Zero, popupContentSize, layoutDirection)
    val x = anchorBounds.left + anchorPoint.x - popupPoint.x + offset.x.toInt()
    val y = anchorBounds.top + anchorPoint.y - popupPoint.y + offset.y.toInt()
    return IntOffset(
      x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
      y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
    )
  }
}

private class BelowAnchorPositionProvider(val horizontalAlignment: Alignment.Horizontal) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val x =
      anchorBounds.left + horizontalAlignment.align(popupContentSize.width, anchorBounds.width, layoutDirection)
    val below = anchorBounds.bottom
    val y = if (below + popupContentSize.height <= windowSize.height) below else (anchorBounds.top - popupContentSize.height).coerceAtLeast(0)
    return IntOffset(x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)), y)
  }
}
