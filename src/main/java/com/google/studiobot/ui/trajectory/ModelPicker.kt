/*
 * Shows the current model's label as clickable text that opens a popup listing the picker's items
 * in order. Whether the popup is open is held only in this composable. Each clickable row closes
 * the popup, calls onMenuClose and then sends one ModelPickerEvent.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerUiState
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text

/** The selected model; a click lists the models and settings entries to choose from; [onMenuClose] when the list closes. */
@Composable
fun ModelPicker(uiState: ModelPickerUiState, onMenuClose: (() -> Unit)?, onEvent: (ModelPickerEvent) -> Unit) {
  val state = uiState
  var expanded by remember { mutableStateOf(false) }
  Box {
    // With no current model the label reads "No model". A trailing dot marks that
    // notificationReason is set.
    Text(
      (state.currentModelForDisplay?.text ?: "No model") + if (state.notificationReason != null) " •" else "",
      modifier = Modifier.clickable { expanded = true }.padding(horizontal = 4.dp).testTag("trajectory.queryBox.modelPicker"),
    )
    if (expanded) {
      // Dismissing the popup without choosing anything still calls onMenuClose, but it sends no
      // event.
      PopupContainer(onDismissRequest = { expanded = false; onMenuClose?.invoke() }) {
        Column(Modifier.padding(4.dp)) {
          // Dividers and headers only give the list its structure; the other three kinds are
          // clickable rows. A selected model gets a check mark, and the other models get spaces in
          // its place.
          state.items.forEach { item ->
            when (item) {
              ModelPickerItemUiState.Divider -> Divider(Orientation.Horizontal, Modifier.fillMaxWidth().padding(vertical = 2.dp))
              is ModelPickerItemUiState.Header -> InfoText(item.name)
              is ModelPickerItemUiState.SelectableModel ->
                PickerRow((if (item.isSelected) "✓ " else "   ") + item.displayLabel.text) {
                  // Every clickable row uses the same order: close the popup, call onMenuClose,
                  // then send the event.
                  expanded = false
                  onMenuClose?.invoke()
                  onEvent(ModelPickerEvent.SelectModel(item.id))
                }
              is ModelPickerItemUiState.NavigateToSettingsItem ->
                PickerRow(item.label) {
                  expanded = false
                  onMenuClose?.invoke()
                  onEvent(ModelPickerEvent.TriggerSettingsNavigation(item.id, item.providerName))
                }
              is ModelPickerItemUiState.ProviderSetupItem ->
                PickerRow(item.label) {
                  expanded = false
                  onMenuClose?.invoke()
                  onEvent(ModelPickerEvent.TriggerSetup(item.id, item.actionId))
                }
            }
          }
        }
      }
    }
  }
}

/**
 * Renders one full-width row of text, so the whole width of the popup responds to a click and not
 * just the label.
 */
@Composable
private fun PickerRow(text: String, onClick: () -> Unit) {
  Text(text, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 3.dp))
}
