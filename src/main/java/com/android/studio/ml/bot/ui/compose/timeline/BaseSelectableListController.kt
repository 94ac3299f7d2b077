package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A row of a popup list that can be highlighted (by hover or the arrow keys) and chosen. */
abstract class SelectableListItem(initiallySelected: Boolean = false) {
  /** Whether the row is the highlighted one. */
  var isSelected: Boolean by mutableStateOf(initiallySelected)
}

/**
 * A popup list's rows that can be chosen: one of them is highlighted (at first the one that starts
 * selected), the arrow keys move the highlight around the list, Enter or a click chooses a row.
 */
abstract class BaseSelectableListController<T : SelectableListItem> {
  abstract val selectableItems: List<T>

  /** Runs what choosing [chosenItem] does. */
  abstract fun onItemChosen(chosenItem: T)

  private var chosenIndex: Int? by mutableStateOf(null)

  /** The index of the highlighted row in [selectableItems], -1 when none is. */
  val selectedIndex: Int
    get() = chosenIndex ?: selectableItems.indexOfFirst { it.isSelected }

  val selectedItem: T?
    get() = selectableItems.getOrNull(selectedIndex)

  fun onSelectionMovedUp() = moveSelection(-1)

  fun onSelectionMovedDown() = moveSelection(1)

  /** Highlights [item] (the pointer is over it). */
  fun select(item: T) {
    val index = selectableItems.indexOf(item)
    if (index >= 0) select(index)
  }

  private fun moveSelection(delta: Int) {
    val items = selectableItems
    if (items.isEmpty()) return
    val current = selectedIndex
    select(if (current < 0) (if (delta > 0) 0 else items.lastIndex) else (current + delta).mod(items.size))
  }

  private fun select(index: Int) {
    selectableItems.forEachIndexed { i, item -> item.isSelected = i == index }
    chosenIndex = index
  }
}
