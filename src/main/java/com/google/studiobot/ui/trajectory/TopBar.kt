/*
 * Renders the header strip of a conversation tool window from a TopBarUiState. The strip holds a
 * bold single-line title (or an equally weighted spacer), a new-conversation button, a
 * recent-conversations menu and an optional open-in-new-tab button, with a horizontal divider
 * below. Nothing here changes state: each click becomes a TrajectoryEvent passed to onEvent, so
 * the caller owns the state and must supply a new TopBarUiState for changes to appear. The two
 * private buttons only pick a V2Bundle label and wrap an IconButton in a tooltip.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle

@Composable
fun TopBar(state: TopBarUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier) {
  val iconButtonStyle = JewelTheme.iconButtonStyle
  // Tall enough to fit an icon button together with its padding.
  val minHeightDp =
    remember(iconButtonStyle) {
      val m = iconButtonStyle.metrics
      m.padding.calculateTopPadding() + m.padding.calculateBottomPadding() + m.minSize.height
    }
  Column(
    modifier = modifier.fillMaxWidth().background(JewelTheme.globalColors.toolwindowBackground),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 4.dp)
          .defaultMinSize(minHeight = minHeightDp)
          .testTag("trajectory.topBar.root"),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      val title = state.title
      if (title != null) {
        // The weight gives the title all width left over by the buttons, so a long title is
        // ellipsized instead of pushing the buttons out of the row.
        Tooltip(tooltip = { Text(title) }, modifier = Modifier.weight(1f)) {
          Text(
            title,
            modifier = Modifier.padding(start = 4.dp).testTag("trajectory.topBar.title"),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
      } else {
        // Takes the same weighted space as the title would, keeping the buttons at the right edge.
        Spacer(Modifier.weight(1f))
      }
      // The mode flag is read from the captured state when clicked; the lambda is rebuilt whenever
      // state or onEvent changes, so it never uses a stale flag.
      val onCreate = remember(state, onEvent) {
        { if (state.openConversationsInNewTab) onEvent(TrajectoryEvent.CreateNewConversationInNewTab) else onEvent(TrajectoryEvent.CreateNewConversation) }
      }
      NewConversationButton(
        onClick = onCreate,
        shortcut = state.newConversationShortcut,
        openConversationsInNewTab = state.openConversationsInNewTab,
        modifier = Modifier.testTag("trajectory.topBar.newConversationButton"),
      )
      RecentConversationsMenu(state = state, onEvent = onEvent,
        modifier = Modifier.testTag("trajectory.topBar.recentConversationsButton"))
      if (state.openInNewTabButtonState != OpenInNewTabButtonState.HIDDEN) {
        // Only the first conversation marked selected counts; with none selected, an ENABLED
        // button is still shown but disabled.
        val selectedConversationId = state.conversations.firstOrNull { it.isSelected }?.id
        val enabled = state.openInNewTabButtonState == OpenInNewTabButtonState.ENABLED && selectedConversationId != null
        val onOpen = remember(selectedConversationId, onEvent) {
          { selectedConversationId?.let { onEvent(TrajectoryEvent.OpenInNewTabFromToolWindow(it)) } }
        }
        OpenInNewTabButton(
          enabled = enabled,
          onClick = { onOpen() },
          modifier = Modifier.testTag("trajectory.topBar.openInNewTabButton"),
        )
      }
    }
    Divider(
      Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth(),
      color = JewelTheme.globalColors.borders.normal,
    )
  }
}

@Composable
private fun NewConversationButton(onClick: () -> Unit, shortcut: String?, openConversationsInNewTab: Boolean, modifier: Modifier = Modifier) {
  // Uses the same flag that decides which event onCreate sends, so the label matches the action.
  val actionLabelKey = if (openConversationsInNewTab) {
    "sml.studiobot.v2.trajectory.topBar.newConversationTab"
  } else {
    "sml.studiobot.v2.trajectory.topBar.newConversation"
  }
  val actionLabel = V2Bundle.message(actionLabelKey)
  // The shortcut appears in parentheses only in the tooltip; the icon's content description keeps
  // the bare label.
  val text = if (shortcut != null) "$actionLabel ($shortcut)" else actionLabel
  Tooltip(tooltip = { Text(text) }) {
    IconButton(onClick = onClick, modifier = modifier) {
      Icon(key = AllIconsKeys.General.Add, contentDescription = actionLabel)
    }
  }
}

@Composable
private fun OpenInNewTabButton(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
  val label = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.openInTab")
  Tooltip(tooltip = { Text(label) }) {
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
      Icon(key = AllIconsKeys.Actions.OpenNewTab, contentDescription = label)
    }
  }
}
