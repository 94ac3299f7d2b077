// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its scrollable containers and scrollbar.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.defaultScrollbarStyle
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.theme.scrollbarStyle

private val ScrollbarThickness = 8.dp

/** Space to leave at the end of content so the scrollbar does not cover it. */
@Composable
fun scrollbarContentSafePadding(): Dp = ScrollbarThickness + 2.dp

@Composable
private fun jewelScrollbarStyle(): ScrollbarStyle {
  val colors = JewelTheme.scrollbarStyle.colors
  return defaultScrollbarStyle().copy(
    thickness = ScrollbarThickness,
    shape = RoundedCornerShape(4.dp),
    unhoverColor = colors.thumbOpaqueBackground,
    hoverColor = colors.thumbOpaqueBackgroundHovered,
  )
}

/** A vertical scrollbar for a scroll state, a lazy list state or a lazy grid state. */
@Composable
fun VerticalScrollbar(scrollState: ScrollableState, modifier: Modifier = Modifier, reverseLayout: Boolean = false) {
  val adapter =
    when (scrollState) {
      is ScrollState -> rememberScrollbarAdapter(scrollState)
      is LazyListState -> rememberScrollbarAdapter(scrollState)
      is LazyGridState -> rememberScrollbarAdapter(scrollState)
      else -> return
    }
  androidx.compose.foundation.VerticalScrollbar(adapter, modifier, reverseLayout, style = jewelScrollbarStyle())
}

@Composable
private fun HorizontalScrollbar(scrollState: ScrollState, modifier: Modifier = Modifier) {
  androidx.compose.foundation.HorizontalScrollbar(rememberScrollbarAdapter(scrollState), modifier, style = jewelScrollbarStyle())
}

/** A vertically scrolling box with a scrollbar at its end. */
@Composable
fun VerticallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable () -> Unit,
) {
  Box(modifier) {
    Box(Modifier.verticalScroll(scrollState)) { content() }
    VerticalScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
  }
}

/** A box around a lazy list that uses [scrollState], with a scrollbar at its end. */
@Composable
fun VerticallyScrollableContainer(scrollState: LazyListState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  Box(modifier) {
    content()
    VerticalScrollbar(scrollState, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
  }
}

/** A horizontally scrolling box with a scrollbar at its bottom. */
@Composable
fun HorizontallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable () -> Unit,
) {
  Box(modifier) {
    Box(Modifier.horizontalScroll(scrollState)) { content() }
    HorizontalScrollbar(scrollState, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
  }
}
