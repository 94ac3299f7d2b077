// Stands in for the Android plug-in's Carousel composable: a horizontal strip of items, shown
// [visibleItems] at a time; [onPageChanged] hears the first visible index.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier

@Composable
fun Carousel(
  modifier: Modifier,
  itemCount: Int,
  state: LazyListState,
  onPageChanged: ((Int) -> Unit)?,
  visibleItems: Int,
  itemContent: @Composable (Int) -> Unit,
) {
  if (onPageChanged != null) {
    LaunchedEffect(state) { snapshotFlow { state.firstVisibleItemIndex }.collect { onPageChanged(it) } }
  }
  LazyRow(modifier = modifier, state = state) {
    items(itemCount) { index ->
      Box(Modifier.fillParentMaxWidth(1f / visibleItems.coerceAtLeast(1))) { itemContent(index) }
    }
  }
}
