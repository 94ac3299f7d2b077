/*
 * Draws the journey editor toolbar: a group of run buttons at the start, a help icon at the end
 * and a horizontal divider after the row. The two buttons share the model's running states. Each
 * button shows a spinner while its own run is active and is disabled while the other kind of run
 * is going. Clicks are passed to the listener, and the model supplies the tooltip text and enabled
 * state.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysBundle
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.tools.adtui.compose.LingeringTooltip
import com.android.tools.idea.flags.StudioFlags
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun JourneyEditorToolbar(modifier: Modifier = Modifier, model: JourneysEditorViewModel, listener: JourneysEditorViewListener) {
  // These hold the state objects, and `.value` is read only inside the slots below, so those slots
  // recompose when either run starts or stops.
  val isRunningState = model.isRunning
  val isAgentRunningState = model.isAgentRunning
  // SpaceBetween places the button group at the start and the help icon at the end of the
  // full-width row.
  Row(
    modifier.background(androidx.compose.ui.graphics.Color.Transparent)
      .padding(horizontal = 7.dp)
      .fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(0.dp)
    ) {
      Tooltip(tooltip = {
        Text(model.runButtonTooltipText.value)
      }) {
        // A spinner replaces the button while the journey is running.
        if (isRunningState.value) {
          Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp))
          }
        }
        else {
          // The button is enabled only when the model allows it and no agent run is active. For
          // example, if isRunButtonEnabled is true but an agent run is in progress, the result is
          // false and the icon is tinted gray.
          val isButtonEnabled = model.isRunButtonEnabled.value && !isAgentRunningState.value
          IconButton(onClick = { listener.runOnDevice() }, modifier = Modifier, enabled = isButtonEnabled, content = {
            Icon(key = StudioIconsCompose.Compose.Toolbar.runOnDevice,
                 contentDescription = "Run Journey",
                 modifier = Modifier.size(16.dp),
                 tint = if (isButtonEnabled) Color.Unspecified else Color.Gray
            )
          })
        }
      }
      // The flag is read during composition, and when it is off only the plain run button is
      // shown.
      if (StudioFlags.JOURNEYS_WITH_GEMINI_RUN_WITH_AGENT.get()) {
        Tooltip (tooltip = {
          Text(JourneysBundle.message("journeys.editor.toolbar.run.with.agent.button.tooltip.enabled"))
        }) {
          if (isAgentRunningState.value) {
            Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
              CircularProgressIndicator(modifier = Modifier.size(16.dp))
            }
          }
          else {
            // Only a plain run disables this button, and the model's isRunButtonEnabled is not
            // checked here.
            val isButtonEnabled = !isRunningState.value
            IconButton(onClick = { listener.runOnDeviceWithAgent() }, modifier = Modifier, enabled = isButtonEnabled, content = {
              Icon(key = StudioIconsCompose.StudioBot.genericAiAction,
                   contentDescription = JourneysBundle.message("journeys.editor.toolbar.run.with.agent.button.tooltip.enabled"),
                   modifier = Modifier.size(16.dp),
                   tint = if (isButtonEnabled) Color.Unspecified else Color.Gray
              )
            })
          }
        }
      }
    }

    // The help icon has no click action and a null content description, so its tooltip is the only
    // way it conveys anything.
    LingeringTooltip({
      Text(JourneysBundle.message("journeys.editor.toolbar.help.tooltip"))
    }) {
      Icon(key = AllIconsKeys.General.ContextHelp, contentDescription = null)
    }
  }

  // The divider is emitted after the Row as a sibling, not inside it, so the caller's layout
  // decides where it appears.
  Divider(Orientation.Horizontal, color = JewelTheme.globalColors.borders.normal)
}
