package com.android.studio.ml.bot.ui.compose.timeline.querybox

/** The query-history popup of the query box: the queries sent before, one of them selected. */
interface HistoryPopupController {
  val selectableItems: List<QueryBoxState.HistoryEntry>

  /** The index of the selected entry in [selectableItems]; -1 when none is. */
  val selectedIndex: Int

  fun onDismiss()

  fun onHoverChange(index: Int, hovered: Boolean)

  /** The user chose the entry at [index]. */
  fun onSelect(index: Int)
}
