package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable

/** What a tool card's content area has: its content, or where loading it stands. */
enum class ContentStatus {
  LoadingContent,
  Content,
  Error,
}

/** Shows [content] for the area's status [initialValue]; with [enableAnimation] a change of status fades over. */
@Composable
fun ToolConfirmationContent(
  initialValue: ContentStatus,
  enableAnimation: Boolean,
  content: @Composable (ContentStatus) -> Unit,
) {
  if (enableAnimation) Crossfade(targetState = initialValue) { content(it) } else content(initialValue)
}
