/*
 * Shows the query history as a popup list and passes every user action back to a
 * HistoryPopupController. The controller supplies the entries and the selected index, and it
 * receives hover, click and dismiss events. Each row reports its list index, not its entry, so the
 * controller can map events back to its own list. When the selected index changes, the list
 * scrolls only if that row is not already fully on screen, which it checks with the isVisible
 * helper. Each row also draws reference chips over its query text, using the text layout captured
 * when the text is laid out.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.intellij.openapi.util.text.StringUtil

import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ListItemState
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.rememberPopupPositionProviderAtFixedPosition
import org.jetbrains.jewel.ui.component.scrollbarContentSafePadding
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

@Composable
internal fun HistoryPopup(
  controller: HistoryPopupController,
  modifier: Modifier = Modifier,
) {
  // The popup window does not take focus, and dismiss requests go straight to the controller. It
  // is placed at a fixed point with its top-start corner moved 16dp upward, and that offset is
  // converted to pixels with the current density.
  PopupContainer(
    onDismissRequest = { controller.onDismiss() },
    horizontalAlignment = Alignment.Start,
    modifier = modifier
      .padding(horizontal = 16.dp)
      .testTag("chat.timeline.content.queryHistoryPopup.root"),
    popupPositionProvider = rememberPopupPositionProviderAtFixedPosition(
      with(LocalDensity.current) { Offset(0f, -16.dp.toPx()) },
      alignment = Alignment.TopStart,
    ),
    popupProperties = PopupProperties(
      focusable = false,
    ),
  ) {
    // The items are read from the controller on each composition. Positions in this list are used
    // for test tags, for the scroll target and as the index passed in callbacks.
    val items = controller.selectableItems
    Column(
      horizontalAlignment = Alignment.Start,
      verticalArrangement = Arrangement.Top,
    ) {
      Header(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 39.dp)
          .testTag("chat.timeline.content.queryHistoryPopup.header"),
      )
      val lazyListState = rememberLazyListState()
      val selectedIndex = controller.selectedIndex
      // This effect reruns only when selectedIndex changes. An index outside the list, such as a
      // negative one, skips the scroll. For example, if item 5 is the last visible row and is cut
      // off at the bottom, animateScrollToItem(5) brings it to the top of the viewport.
      LaunchedEffect(selectedIndex) {
        // Keeps the selected entry in view.
        if (selectedIndex in items.indices && !lazyListState.isVisible(selectedIndex, ensureFullyVisible = true)) {
          lazyListState.animateScrollToItem(selectedIndex)
        }
      }

      // Requests item focus when the popup is rendered.
      val focusRequester = remember { FocusRequester() }
      // Keyed on Unit, this runs once when the popup first appears, and later changes to the items
      // do not rerun it. With no entries there is nothing to focus, so the request is skipped.
      LaunchedEffect(Unit) {
        if (items.isNotEmpty()) {
          focusRequester.requestFocus()
        }
      }

      VerticallyScrollableContainer(scrollState = lazyListState) {
        LazyColumn(
          modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .selectableGroup()
            .testTag("chat.timeline.content.queryHistoryPopup.list"),
          state = lazyListState,
          contentPadding = PaddingValues(bottom = 4.dp),
        ) {
          itemsIndexed(items) { index, entry ->
            HistoryEntry(
              entry = entry,
              tag = LayoutTags.Timeline.Content.QueryHistoryPopup.HistoryEntry(index),
              onHoverChange = { hovered -> controller.onHoverChange(index, hovered) },
              onSelect = { controller.onSelect(index) },
            )
          }
        }
      }
    }
  }
}

/**
 * The visible range runs from firstVisibleItemIndex to firstVisibleItemIndex plus the visible
 * count minus one, so first=3 with 4 visible rows gives 3..6. In strict mode the first row counts
 * only when it is not scrolled at all. The last row counts only if its offset plus size fits
 * within viewportEndOffset. Middle rows of the range always count, since both of their edges lie
 * inside the viewport.
 */
private fun LazyListState.isVisible(index: Int, ensureFullyVisible: Boolean): Boolean =
  when {
    !ensureFullyVisible -> index >= firstVisibleItemIndex && index <= firstVisibleItemIndex + layoutInfo.visibleItemsInfo.size - 1
    index == firstVisibleItemIndex -> firstVisibleItemScrollOffset == 0
    index == firstVisibleItemIndex + layoutInfo.visibleItemsInfo.size - 1 -> layoutInfo.visibleItemsInfo.last().let { it.offset + it.size <= layoutInfo.viewportEndOffset }

    else -> index >= firstVisibleItemIndex && index <= firstVisibleItemIndex + layoutInfo.visibleItemsInfo.size - 1
  }

@Composable
private fun Header(modifier: Modifier = Modifier) {
  // The title is centered in a box that the caller sizes to full width and at least 39dp tall.
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    Text(
      SmlBundle.message("sml.studiobot.timeline.query.historyPopup.title"),
      modifier = Modifier.testTag("chat.timeline.content.queryHistoryPopup.headerTitle"),
      fontWeight = FontWeight.Bold,
    )
  }
}

@Composable
internal fun HistoryEntry(
  entry: QueryBoxState.HistoryEntry,
  tag: LayoutTags.Timeline.Content.QueryHistoryPopup.HistoryEntry,
  onHoverChange: (Boolean) -> Unit,
  onSelect: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The state is rebuilt only when the entry's selection flag changes, so the background color
  // below follows the selection.
  val state = remember(entry.isSelected) { ListItemState(entry.isSelected, true) }
  val metric = JewelTheme.simpleListItemStyle
  // The outer padding comes before the background and the inner padding after it. This leaves a
  // gap around the rounded highlight and keeps it away from the text. Setting indication to null
  // turns off the default click feedback, so the style's background is the only sign of selection.
  Row(
    modifier = modifier
      .semantics { selected = state.isSelected }
      .fillMaxWidth()
      .height(JewelTheme.globalMetrics.rowHeight)
      .padding(metric.metrics.outerPadding)
      .background(
        color = metric.colors.backgroundFor(state).value,
        shape = RoundedCornerShape(metric.metrics.selectionBackgroundCornerSize),
      )
      .padding(metric.metrics.innerPadding)
      .onHover(onHoverChange)
      .selectable(selected = entry.isSelected, interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onSelect)
      .testTag(tag.root),
    horizontalArrangement = Arrangement.spacedBy(metric.metrics.iconTextGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // This holds the layout from onTextLayout so that chips can be placed at the reference ranges.
    // It is null until the text has been laid out once.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The query is cut to 256 characters before line breaks become a visible symbol, and it shows
    // on one line with an ellipsis. The end padding keeps the text clear of the scrollbar.
    Text(
      modifier = Modifier
        .drawReferenceChips(
          textLayoutResult,
          entry.references.map { it.range },
          StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor,
        )
        .padding(end = scrollbarContentSafePadding())
        .testTag(tag.queryText),
      text = StringUtil.convertLineSeparators(entry.query.take(256), "\u23CE"), // Return symbol.
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      onTextLayout = { textLayoutResult = it },
    )
  }
}
