package com.google.studiobot.ui.components

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The timeline list's container: [content] with a vertical scrollbar over [scrollbarAdapter] at
 * the end; [pointerInputModifier] sees the pointer over the content and [interactionSource] the
 * scrollbar's drags.
 */
@Composable
fun BotVerticallyScrollableContainer(
  @Suppress("UNUSED_PARAMETER") scrollState: LazyListState,
  scrollbarAdapter: ScrollbarAdapter,
  contentModifier: Modifier = Modifier,
  pointerInputModifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = MutableInteractionSource(),
  content: @Composable BoxScope.() -> Unit,
) {
  Box(contentModifier.then(pointerInputModifier)) {
    content()
    VerticalScrollbar(
      adapter = scrollbarAdapter,
      modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
      interactionSource = interactionSource,
    )
  }
}
