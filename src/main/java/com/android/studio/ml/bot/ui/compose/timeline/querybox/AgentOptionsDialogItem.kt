package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.bot.ui.compose.timeline.SelectableListItem

/** A row of the agent options popup. */
sealed interface AgentOptionsDialogItem

/** The popup's title row. */
data object MainHeader : AgentOptionsDialogItem

/** A row of the agent options popup that can be chosen. */
sealed class AgentOptionsDialogSelectableItem : SelectableListItem(), AgentOptionsDialogItem {
  /** The checkbox that turns the automatic approval of the agent's tool calls on or off. */
  class AutoApproveToggle : AgentOptionsDialogSelectableItem()
}
