/*
 * A full-width list row, at least the theme's row height, tinted with a translucent focus color
 * while its item is selected. Hovering moves the controller's selection to this row, and a click
 * reports the row as chosen, so the selected flag the row reads comes back from the controller.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** A row of a popup list: highlighted while selected, selected on hover, chosen on click. */
@Composable
fun <T : SelectableListItem> SelectableListRow(
  item: T,
  controller: BaseSelectableListController<T>,
  modifier: Modifier = Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  val background = if (item.isSelected) JewelTheme.globalColors.outlines.focused.copy(alpha = 0.25f) else Color.Transparent
  // Hover only ever selects and never clears, so the last hovered row stays selected after the
  // pointer leaves it.
  Row(
    modifier
      .fillMaxWidth()
      .heightIn(min = JewelTheme.globalMetrics.rowHeight)
      .background(background, RoundedCornerShape(4.dp))
      .onHover { if (it) controller.select(item) }
      .clickable { controller.onItemChosen(item) },
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}
