/*
 * Draws a bordered, rounded card whose header row opens and closes its body. The collapsed state
 * either comes from the caller, who must then feed back what onCollapsedChange reports, or is kept
 * in the card's own saved state when the caller passes null. The title lambda is told the current
 * state so it can change with it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A tool call card: a header row ([title], then [after]) that expands and collapses the [content]
 * below it. With [collapsed] null the card keeps its own state, starting collapsed.
 */
@Composable
fun SimpleToolCallUi(
  title: @Composable RowScope.(collapsed: Boolean) -> Unit,
  modifier: Modifier = Modifier,
  collapsed: Boolean? = null,
  onCollapsedChange: (Boolean) -> Unit = {},
  after: (@Composable RowScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  var ownCollapsed by rememberSaveable { mutableStateOf(true) }
  // A value from the caller always wins. The card's own state is read only when collapsed is null.
  val isCollapsed = collapsed ?: ownCollapsed
  val shape = RoundedCornerShape(8.dp)
  Column(
    modifier.fillMaxWidth().border(1.dp, StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor, shape),
  ) {
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .clickable {
            // Both are set on every click. The own state matters only while the caller passes
            // null, and the callback gets the new value: a fresh uncontrolled card starts true and
            // reports false on its first click.
            ownCollapsed = !isCollapsed
            onCollapsedChange(!isCollapsed)
          }
          .padding(horizontal = 8.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      title(isCollapsed)
      after?.invoke(this)
      Icon(
        if (isCollapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp,
        contentDescription = if (isCollapsed) "Expand" else "Collapse",
        modifier = Modifier.size(16.dp),
      )
    }
    // The body is not composed while collapsed, so anything remembered inside it is discarded on
    // collapse.
    if (!isCollapsed) content()
  }
}
