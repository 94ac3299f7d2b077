/*
 * Shows or hides content vertically, so the height changes smoothly instead of jumping.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** [content], shown while not [isCollapsed], growing and shrinking as it opens and closes. */
@Composable
fun CollapsibleContent(isCollapsed: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  // visible is the inverse of isCollapsed. When it becomes false, the content is removed once the
  // shrink and fade finish.
  AnimatedVisibility(
    visible = !isCollapsed,
    modifier = modifier,
    enter = expandVertically() + fadeIn(),
    exit = shrinkVertically() + fadeOut(),
  ) {
    // content is composed only while shown or while its exit animation is running.
    content()
  }
}
