/*
 * Renders the recent-chats popup: a centered loading label while the state is initializing,
 * otherwise a keyboard-navigable lazy list of "New Chat" and past-session rows. RecentChatsList
 * owns one selectedIndex. Arrow and page keys compute the next value through
 * calculateNextIndexOnFocusRequest, and focus changes and pointer presses on a row also write it.
 * Each change relaunches an effect that scrolls the item fully into view, waits for it to be laid
 * out, then focuses it. Rows report choose and delete through callbacks handed down unchanged. The
 * visibility helpers size pages from LazyListLayoutInfo as if every item matched one measured
 * item.
 */
package com.android.studio.ml.bot.action

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.history.SessionInfo
import com.android.studio.ml.bot.ui.compose.LayoutTags.RecentChats.Content
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import kotlin.collections.getOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.styling.LocalPopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/* 
chat.recentChats.initializing.root
chat.recentChats.content.root
    chat.recentChats.content.list
*/

@Composable
internal fun RecentChatsPopupContent(
    recentChatsState: RecentChatsState,
    onChooseEmptySession: () -> Unit,
    onChooseSession: (sessionInfo: SessionInfo) -> Unit,
    onDeleteSession: (sessionInfo: SessionInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each branch tags the caller's modifier with a different root tag, so tests can tell the
    // loading view from the loaded list.
    when (recentChatsState) {
        is RecentChatsState.Initializing -> {
            LoadingRecentChats(modifier.testTag("chat.recentChats.initializing.root"))
        }
        is RecentChatsState.Loaded -> {
            RecentChatsList(recentChatsState.items, onChooseEmptySession, onChooseSession, onDeleteSession, modifier.testTag("chat.recentChats.content.root"))
        }
    }
}

@Composable
private fun LoadingRecentChats(modifier: Modifier = Modifier) {
    // The child's own align(Center) overrides the box's TopStart default, so the label sits in the
    // middle of whatever size the caller gives.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Text("Loading...", modifier = Modifier.align(Alignment.Center))
    }
}

@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun RecentChatsList(
    sessionItems: List<ChatItem>,
    onChooseEmptySession: () -> Unit,
    onChooseSession: (sessionInfo: SessionInfo) -> Unit,
    onDeleteSession: (sessionInfo: SessionInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Used as the bound for arrow-key clamping and to size the focus requester list.
    val itemsCount = sessionItems.size
    val listState = rememberLazyListState()

    // Keyed on sessionItems, so a new list that is not equal to the old one resets the selection
    // to the first row; an equal list keeps the current index.
    var selectedIndex by remember(sessionItems) { mutableIntStateOf(0) }
    // One requester per position, keyed only on the count, so a same-sized new list reuses
    // requesters by index.
    val focusRequesters = remember(itemsCount) { List(itemsCount) { FocusRequester() } }

    val scrollbarAdapter = rememberScrollbarAdapter(listState)

    // Restarts, cancelling any earlier run, whenever selectedIndex changes. It scrolls first and
    // then waits until the item appears in visibleItemsInfo, because only composed items have
    // their requester attached. Focusing the item fires its onFocusChanged, which writes the same
    // index back, so the effect does not loop. getOrNull skips focus when the index is past the
    // requester list.
    LaunchedEffect(listState, selectedIndex) {
        handleAutoscrollOnSelectionChange(listState, selectedIndex)
        // Give the layouts a chance to catch up.
        snapshotFlow { listState.layoutInfo }
            .map { layoutInfo -> layoutInfo.visibleItemsInfo.any { it.index == selectedIndex } }
            .filter { it }
            .first()
        // Now request the focus on the actual selected item to move focus to it.
        focusRequesters.getOrNull(selectedIndex)?.requestFocus()
    }

    // The container and the LazyColumn share listState, so the scrollbar tracks the list's scroll.
    VerticallyScrollableContainer(listState, modifier) {
        // The popup's background color is read here and passed to the scrim so its fade matches
        // the popup.
        val popupStyle: PopupContainerStyle = LocalPopupContainerStyle.current
        LazyColumn(
            modifier = Modifier.Companion
                .verticalScrollScrim(scrollbarAdapter, popupStyle.colors.background)
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Only key-down of these four keys is handled. Any other key returns false and
                    // keeps propagating; Enter, Delete and Right are handled first by the focused
                    // row. The list itself is focusable, so these keys work even before any row
                    // holds focus.
                    val request = when (event.key) {
                        Key.DirectionDown -> ListFocusRequest.ItemChange(isNextFocusRequested = true)
                        Key.DirectionUp -> ListFocusRequest.ItemChange(isNextFocusRequested = false)
                        Key.PageDown -> ListFocusRequest.PageChange(isNextFocusRequested = true)
                        Key.PageUp -> ListFocusRequest.PageChange(isNextFocusRequested = false)
                        else -> return@onKeyEvent false
                    }
                    // Only the index is updated here; the LaunchedEffect above then scrolls and
                    // moves focus. The page size comes from the layout at the moment the key is
                    // pressed.
                    selectedIndex = calculateNextIndexOnFocusRequest(request, selectedIndex, itemsCount, listState.layoutInfo)
                    true
                }
                .focusable()
                .selectableGroup()
                .testTag("chat.recentChats.content.list"),
            state = listState,
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // LazyColumn keys must be unique within the list. A session uses its id, falling back
            // to a hash-based string when the id is null, and new-chat entries use their position.
            // Stable keys let item state follow a session when the list changes.
            itemsIndexed(
                sessionItems,
                key = { index, item -> when(item) { is ChatItem.ChatSessionItem-> item.sessionInfo.id ?: "session-${item.sessionInfo.hashCode()}" ; is ChatItem.NewChatItem -> "empty-session-$index" } }
            ) { index: Int, sessionItem: ChatItem ->
                ChatItem(
                    index, sessionItem, index == selectedIndex,
                    onChooseEmptySession, onChooseSession, onDeleteSession,
                    modifier = Modifier.Companion.focusRequester(focusRequesters[index])
                        .onFocusChanged { if (it.isFocused) selectedIndex = index }
                        .pointerInput(index, sessionItems) {
                            // requireUnconsumed = false lets the press be seen even after
                            // clickable has consumed it. The down event is only observed, so the
                            // click still fires. Keying pointerInput on index and sessionItems
                            // restarts the handler with the current index.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false)
                                selectedIndex = index
                            }
                        },
                )
            }
        }
    }
}

/**
 * Picks the row composable for the item kind and builds its test tags from the row position. The
 * new-chat row ignores clicks while it is already the active session. Session callbacks are
 * wrapped to capture this row's SessionInfo.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalJewelApi::class, ExperimentalFoundationApi::class)
internal fun ChatItem(
    index: Int,
    item: ChatItem,
    isSelected: Boolean,
    onChooseEmptySession: () -> Unit,
    onChooseSession: (sessionInfo: SessionInfo) -> Unit,
    onDeleteSession: (sessionInfo: SessionInfo) -> Unit,
    modifier: Modifier = Modifier.Companion
) {
    when (item) {
        is ChatItem.NewChatItem -> {
            val active = item.isActive
            PersistentEmptySessionItem(
                active,
                isSelected,
                Content.NewChatItem.withIndex(index),
                modifier
                    .clickable { if (!item.isActive) onChooseEmptySession() },
            )
        }
        is ChatItem.ChatSessionItem -> {
            val sessionInfo = item.sessionInfo
            RecentChatSessionItem(
                item, isSelected,
                Content.ChatSessionItem.withIndex(index),
                { onChooseSession(sessionInfo) }, { onDeleteSession(sessionInfo) }, modifier
            )
        }
    }
}

/**
 * Returns 0 when either count is empty. Arrow steps move one item, clamped to [0, itemsCount - 1]:
 * with 5 items, Down from 4 stays at 4 and Up from 0 stays at 0. Page steps are traced below.
 */
internal fun calculateNextIndexOnFocusRequest(
    request: ListFocusRequest,
    selectedIndex: Int,
    itemsCount: Int,
    layoutInfo: LazyListLayoutInfo
): Int {
    if (itemsCount <= 0 || layoutInfo.totalItemsCount <= 0) return 0

    // The same flag gives the direction for both request kinds, not only pages.
    val pageForward = request.isNextFocusRequested
    return when (request) {
        is ListFocusRequest.ItemChange -> {
            if (pageForward) minOf(selectedIndex + 1, itemsCount - 1) else maxOf(selectedIndex - 1, 0)
        }

        is ListFocusRequest.PageChange -> {
            // One more than the number of wholly visible rows. With 20 items and 5 fully visible,
            // a step is 6: PageDown from 3 goes to 9, from 17 it is capped by maxDelta 2 at 19,
            // and PageUp from 3 is capped at 0.
            val fullyVisibleItemCount = calculateFullyVisibleItemCount(layoutInfo) + 1
            val maxDelta = if (pageForward) layoutInfo.totalItemsCount - 1 - selectedIndex else selectedIndex
            // Scroll by mostly one full page
            val indexDelta = (if (pageForward) 1 else -1) * minOf(fullyVisibleItemCount, maxDelta)
            (selectedIndex + indexDelta).coerceIn(0, layoutInfo.totalItemsCount - 1)
        }
    }
}

/**
 * The new-chat row is highlighted only when selected and marked selected for semantics. Its
 * minimum height equals an icon button's padded height, so it lines up with session rows that show
 * a delete button.
 */
@Composable
private fun PersistentEmptySessionItem(
    isActive: Boolean,
    isSelected: Boolean,
    itemTag: Content.NewChatItem,
    modifier: Modifier = Modifier
) {
    val horizontalSpacing = 6.dp
    val iconButtonStyle = JewelTheme.iconButtonStyle
    // Recomputed only when the theme name changes; the icon button metrics are captured when it is
    // computed.
    val minHeightDp = remember(JewelTheme.name) {
        // Same height as an icon button
        iconButtonStyle.metrics.let { it.padding.calculateTopPadding() + it.padding.calculateBottomPadding() + it.minSize.height }
    }
    val style = JewelTheme.simpleListItemStyle
    val backgroundColor = if (isSelected) style.colors.backgroundSelectedActive else Color.Companion.Unspecified

    Row(
        modifier.background(backgroundColor, RoundedCornerShape(style.metrics.selectionBackgroundCornerSize))
            .semantics { selected = isSelected }
            .heightIn(min = minHeightDp)
            .padding(horizontal = 8.dp)
            .testTag(itemTag.root),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
        verticalAlignment = Alignment.Companion.CenterVertically,
    ) {
        // weight(1f) gives the title the leftover width, so it ellipsizes instead of pushing the
        // "Active" label out.
        Text(
            "New Chat",
            modifier = Modifier.Companion.weight(1f).testTag(itemTag.title),
            fontWeight = if (isActive) FontWeight.Companion.Bold else null,
            overflow = TextOverflow.Companion.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )

        if (isActive) {
            Text(
                "Active",
                modifier = Modifier.Companion.padding(start = 8.dp).testTag(itemTag.subtitle),
                color = JewelTheme.Companion.globalColors.text.info,
                fontWeight = FontWeight.Companion.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * The outer row is the focus target; clickable makes it focusable. On key-down, Enter or
 * NumPadEnter chooses the session, Delete deletes it, and Right moves focus to the delete button.
 * Left on that button returns focus to the row through itemFocus.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalJewelApi::class, ExperimentalFoundationApi::class)
private fun RecentChatSessionItem(
    item: ChatItem.ChatSessionItem,
    isSelected: Boolean,
    itemTag: Content.ChatSessionItem,
    onChosen: () -> Unit,
    onDeleted: () -> Unit,
    modifier: Modifier = Modifier
) {
    val horizontalSpacing = 6.dp
    val iconButtonStyle = JewelTheme.iconButtonStyle
    val minHeightDp = remember(JewelTheme.name) {
        // Same height as an icon button
        iconButtonStyle.metrics.let { it.padding.calculateTopPadding() + it.padding.calculateBottomPadding() + it.minSize.height }
    }
    val style = JewelTheme.simpleListItemStyle
    val backgroundColor = if (isSelected) style.colors.backgroundSelectedActive else Color.Companion.Unspecified

    // Newlines become spaces so the title stays on one line; a null title shows "Unknown". It is
    // recomputed only when the item changes.
    val sessionTitle = remember(item) { item.sessionInfo.title?.replace('\n', ' ') ?: "Unknown" }
    val deleteButtonFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }

    Row(
        modifier
            .testTag(itemTag.root)
            .background(backgroundColor, RoundedCornerShape(style.metrics.selectionBackgroundCornerSize))
            .focusRequester(itemFocus)
            .semantics { selected = isSelected }
            .clickable { onChosen() }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                when(event.key) {
                    Key.Enter, Key.NumPadEnter -> { onChosen(); true }
                    Key.Delete -> { onDeleted(); true }
                    // The delete button is composed only while this row is selected, so
                    // deleteButtonFocus is attached only in that state.
                    Key.DirectionRight -> { deleteButtonFocus.requestFocus(); true }
                    else -> false
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner containers are not focus targets, so traversal moves between the outer row and
        // the delete button only.
        Row(
            Modifier.padding(horizontal = 8.dp).heightIn(min = minHeightDp).focusable(false),
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tooltip shows the full title, which the single-line text below may cut off with
            // an ellipsis.
            Tooltip(
                tooltip = {
                    Text(sessionTitle)
                },
                modifier = Modifier.weight(1f).focusable(false),
                content = {
                    Row(
                        Modifier.focusable(false),
                        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            sessionTitle,
                            modifier = Modifier.weight(1f).testTag(itemTag.title),
                            fontWeight = if (item.isActive) FontWeight.Companion.Bold else null,
                            overflow = TextOverflow.Companion.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )

                        // An active session shows a bold "Active"; any other session shows its age
                        // from lastUpdateTimestamp.
                        val s =
                            if (item.isActive) "Active" else formatRelativeTime(item.sessionInfo.lastUpdateTimestamp)
                        Text(
                            s,
                            modifier = Modifier.Companion.padding(start = 8.dp).testTag(itemTag.subtitle),
                            color = JewelTheme.Companion.globalColors.text.info,
                            fontWeight = if (item.isActive) FontWeight.Companion.Bold else null,
                            maxLines = 1
                        )
                    }
                }
            )

            // The delete button appears only on the selected row. mergeDescendants folds the
            // icon's "Delete" description into the button's semantics node.
            if (isSelected) {
                IconButton(
                    modifier = Modifier
                        .testTag(itemTag.deleteButton)
                        .focusRequester(deleteButtonFocus)
                        .onKeyEvent {
                            if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                            if (it.key == Key.DirectionLeft) {
                                itemFocus.requestFocus()
                                return@onKeyEvent true
                            }
                            false
                        }
                        .semantics(mergeDescendants = true) {},
                    onClick = { onDeleted() },
                    style = iconButtonStyle,
                ) {
                    Icon(key = AllIconsKeys.General.Delete, contentDescription = "Delete")
                }
            }
        }
    }
}

/**
 * Formats from epoch millis to a simpler time.
 */
private fun formatRelativeTime(timestamp: Long): String {
    // The age is the current time minus the epoch-millis timestamp. The first threshold it falls
    // under picks the label: 90 s gives "1 min ago", 5 h gives "5 hr ago", 30 h gives "Yesterday",
    // and 72 h gives "3 days ago". A timestamp in the future gives a negative duration, which
    // reads "Just now".
    val duration = Clock.System.now() - Instant.fromEpochMilliseconds(timestamp)

    return when {
        duration < 1.minutes -> "Just now"
        duration < 1.hours -> "${duration.inWholeMinutes} min ago"
        duration < 24.hours -> "${duration.inWholeHours} hr ago"
        duration < 48.hours -> "Yesterday"
        else -> "${duration.inWholeDays} days ago"
    }
}

/**
 * Counts how many items in the [layoutInfo] are entirely visible in its viewport.
 */
private fun calculateFullyVisibleItemCount(layoutInfo: LazyListLayoutInfo): Int {
    // The usable height is the viewport minus the content padding at both ends. It is divided by
    // the first visible item's size plus spacing, with the remainder dropped: a 300 px area with
    // 40 px items and 2 px spacing gives 300 / 42 = 7. Every item is assumed to be the first one's
    // size, and the result is 0 when nothing is laid out or a size is not positive.
    val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
        ?: return 0
    val visibleViewportSize = layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding -
            (layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding)

    if (visibleViewportSize <= 0) return 0
    val itemSizeWithSpacing = firstVisibleItem.size + layoutInfo.mainAxisItemSpacing
    if (itemSizeWithSpacing <= 0) return 0

    val fullyVisibleItemCount = visibleViewportSize / itemSizeWithSpacing
    return fullyVisibleItemCount
}

/**
 * An item counts as fully visible only when both its start and its end lie inside the padded
 * viewport.
 */
private fun isItemFullyVisible(item: LazyListItemInfo, layoutInfo: LazyListLayoutInfo): Boolean {
    return item.offset >= layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding &&
            item.offset + item.size <= layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding
}

/**
 * Scans in layout order, so the last match is the lowest fully visible item. The selected item is
 * flagged when it is among the fully visible ones. Returns null when no item fits wholly, for
 * example when a single item is taller than the viewport.
 */
private fun getListVisibilityInfo(layoutInfo: LazyListLayoutInfo, selectedIndex: Int): ListVisibilityInfo? {
    var lastFullyVisibleItem: LazyListItemInfo? = null
    var isSelectedItemFullyVisible = false
    for (item in layoutInfo.visibleItemsInfo) {
        if (isItemFullyVisible(item, layoutInfo)) {
            lastFullyVisibleItem = item
            if (item.index == selectedIndex) {
                isSelectedItemFullyVisible = true
            }
        }
    }
    if (lastFullyVisibleItem == null) return null
    return ListVisibilityInfo(lastFullyVisibleItem, isSelectedItemFullyVisible)
}

/** Scrolls [listState] so that the item at [selectedIndex] becomes fully visible. */
private suspend fun handleAutoscrollOnSelectionChange(listState: LazyListState, selectedIndex: Int) {
    // A negative index, or an empty visible list (nothing laid out yet), leaves the scroll
    // position alone.
    if (selectedIndex < 0) return

    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    if (visibleItems.isEmpty()) return

    val expectedFullyVisibleCount = calculateFullyVisibleItemCount(layoutInfo)
    // Skips scrolling when the whole list fits wholly in the viewport.
    if (expectedFullyVisibleCount >= layoutInfo.totalItemsCount) return // Everything scrollable is visible

    val listVisibilityInfo = getListVisibilityInfo(layoutInfo, selectedIndex)
    if (listVisibilityInfo == null) {
        // No item is fully visible. Scroll straight to the selected item.
        listState.animateScrollToItem(selectedIndex.coerceIn(0, layoutInfo.totalItemsCount - 1))
        return
    }

    if (listVisibilityInfo.isSelectedItemFullyVisible) return // Nothing to do.

    val lastFullyVisibleItem = listVisibilityInfo.lastFullyVisibleItem
    // Selected below the fully visible run: the list scrolls so that it becomes the last item.
    // Example: 300 px area, 40 px items, 2 px spacing, 7 fully visible, selected 10. Then target =
    // 3, spaceNeeded = 42, occupied = 7 * 42 - 2 = 292, offset = 42 - (300 - 292) = 34. Item 3
    // starts at -34, so item 10 starts at -34 + 7 * 42 = 260 and ends at 300, the bottom of the
    // area.
    if (selectedIndex > listVisibilityInfo.lastFullyVisibleItem.index) {
        // We'll try to position the selected item at the end of the list. We'll try to scroll such that the
        // selected item should be one past the last visible one.
        val target = (selectedIndex - expectedFullyVisibleCount).coerceIn(0, layoutInfo.totalItemsCount - 1)

        // The item we're going to scroll to has a last visible item one after the selected one.
        // We need to calculate the offset of the first item.
        val viewPortSize = layoutInfo.viewportEndOffset - layoutInfo.afterContentPadding -
                (layoutInfo.viewportStartOffset + layoutInfo.beforeContentPadding)
        val spaceNeededByItem = layoutInfo.mainAxisItemSpacing + lastFullyVisibleItem.size
        val spaceOccupiedByFullyVisibleItems = (expectedFullyVisibleCount * spaceNeededByItem) - layoutInfo.mainAxisItemSpacing
        val scrollOffset = spaceNeededByItem - (viewPortSize - spaceOccupiedByFullyVisibleItems)
        // The list scrolls to target with the offset computed above.
        listState.animateScrollToItem(target, scrollOffset)
        return
    }

    // The selected item is above the visible ones; scroll it to the top.
    listState.animateScrollToItem(selectedIndex.coerceAtLeast(0))
}
