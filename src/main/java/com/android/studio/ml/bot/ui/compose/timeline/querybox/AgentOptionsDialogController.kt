/*
 * Holds the query box's agent options popup state: a Compose-observed showing flag that only this
 * class changes, and a fixed row list. The selectable rows of that list feed the base list
 * controller, and choosing a row runs its action.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.studio.ml.bot.configuration.AgentSettings
import com.android.studio.ml.bot.ui.compose.timeline.BaseSelectableListController

/** The agent options popup of the query box: whether it shows, its rows, and what choosing one does. */
class AgentOptionsDialogController(val agentSettings: AgentSettings = AgentSettings.getInstance()) :
  BaseSelectableListController<AgentOptionsDialogSelectableItem>() {
  var isDialogShowing: Boolean by mutableStateOf(false)
    private set

  val rows: List<AgentOptionsDialogItem> = listOf(MainHeader, AgentOptionsDialogSelectableItem.AutoApproveToggle())

  override val selectableItems: List<AgentOptionsDialogSelectableItem>
    get() = rows.filterIsInstance<AgentOptionsDialogSelectableItem>()

  fun toggleDialog() {
    isDialogShowing = !isDialogShowing
  }

  fun hideDialog() {
    isDialogShowing = false
  }

  /**
   * Choosing the auto-approve row flips the stored setting from its current value, so choosing it
   * twice restores it.
   */
  override fun onItemChosen(chosenItem: AgentOptionsDialogSelectableItem) {
    when (chosenItem) {
      is AgentOptionsDialogSelectableItem.AutoApproveToggle ->
        agentSettings.setAutoApproveEnabled(!agentSettings.isAutoApproveEnabled().value)
    }
  }
}
