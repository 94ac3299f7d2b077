/*
 * Draws a Material symbol search's card from the payload's status. The title reads as running or
 * done, and below it comes the choice grid, the chosen icon's name or the error text. The
 * controller made for the card holds the symbol images the grid loads.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The timeline card of a Material symbol search: while the user chooses, the [SymbolChoiceGrid]; then what was found. */
class MaterialIconSearchToolPayloadRenderer : ToolPayloadRenderer<MaterialIconSearchPayload<*>, MaterialIconSearchController> {
  /**
   * Accepts a MaterialIconSearchPayload whatever its type argument, and declines every other
   * payload.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is MaterialIconSearchPayload<*>

  /**
   * Uses none of its arguments, so each call returns a new controller with empty image and failure
   * maps.
   */
  override fun createController(project: Project, stepId: String, step: ToolCallStep, payload: MaterialIconSearchPayload<*>) =
    MaterialIconSearchController()

  @Composable
  override fun Render(payload: MaterialIconSearchPayload<*>, controller: MaterialIconSearchController) {
    val status = payload.status
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // Searching and waiting for the user's pick both count as running and show
      // runningDisplayText; Found, Error and any other status show completedDisplayText.
      val searching = status is MaterialIconSearchStatus.Searching || status is MaterialIconSearchStatus.WaitingForChoice
      ToolIconAndTitle(icon = AllIconsKeys.Actions.Search, title = if (searching) payload.runningDisplayText else payload.completedDisplayText, collapsed = false)
      // Any other status, such as Searching, adds nothing below the title.
      when (status) {
        is MaterialIconSearchStatus.WaitingForChoice -> SymbolChoiceGrid(status, payload, controller)
        is MaterialIconSearchStatus.Found -> Text(status.iconName)
        is MaterialIconSearchStatus.Error -> Text(status.message)
        else -> {}
      }
    }
  }
}
