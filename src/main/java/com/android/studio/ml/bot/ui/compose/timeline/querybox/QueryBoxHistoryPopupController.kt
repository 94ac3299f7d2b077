package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange

/**
 * The query box's history popup over [queryBoxController]'s history (newest last), one entry highlighted;
 * choosing one puts it, with its chips, back into the box.
 */
class QueryBoxHistoryPopupController(private val queryBoxController: QueryBoxController) : HistoryPopupController {
  var isShowing: Boolean by mutableStateOf(false)
    private set

  override val selectableItems: List<QueryBoxState.HistoryEntry>
    get() = queryBoxController.queryBoxState.queryHistory

  override val selectedIndex: Int
    get() = selectableItems.indexOfFirst { it.isSelected }

  /** Shows the popup with the newest query highlighted. */
  fun show() {
    if (selectableItems.isEmpty()) return
    highlight(selectableItems.lastIndex)
    isShowing = true
  }

  fun onSelectionMovedUp() {
    if (selectableItems.isNotEmpty()) highlight((selectedIndex - 1).coerceAtLeast(0))
  }

  fun onSelectionMovedDown() {
    if (selectableItems.isNotEmpty()) highlight((selectedIndex + 1).coerceAtMost(selectableItems.lastIndex))
  }

  override fun onHoverChange(index: Int, hovered: Boolean) {
    if (hovered) highlight(index)
  }

  /** Puts the query at [index] into the box and closes the popup. */
  override fun onSelect(index: Int) {
    val entry = selectableItems.getOrNull(index) ?: return
    queryBoxController.setQuery(entry.query)
    queryBoxController.setInlineReferences(entry.references)
    queryBoxController.setSelection(TextRange(entry.query.length))
    onDismiss()
  }

  override fun onDismiss() {
    isShowing = false
  }

  private fun highlight(index: Int) {
    val history = queryBoxController.queryBoxState.queryHistory
    history.forEachIndexed { i, entry -> if (entry.isSelected != (i == index)) history[i] = entry.copy(isSelected = i == index) }
  }
}
