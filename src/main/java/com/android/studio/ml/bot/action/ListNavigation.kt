package com.android.studio.ml.bot.action

import androidx.compose.foundation.lazy.LazyListItemInfo

/** A keyboard move of the selection in a list: one item, or one page, forward or back. */
sealed interface ListFocusRequest {
  val isNextFocusRequested: Boolean

  data class ItemChange(override val isNextFocusRequested: Boolean) : ListFocusRequest

  data class PageChange(override val isNextFocusRequested: Boolean) : ListFocusRequest
}

/** The last item of a list wholly in view, and whether the selected item is wholly in view. */
internal data class ListVisibilityInfo(val lastFullyVisibleItem: LazyListItemInfo, val isSelectedItemFullyVisible: Boolean)
