/*
 * Renders a settings icon button that opens and closes a small popup listing the controller's
 * rows, which are a header and an auto-approve checkbox. The button records its placement, and
 * while controller.isDialogShowing is true the popup is composed with its right edge level with
 * the button's right edge, 8dp above the button's top. Checkbox changes go back through
 * controller.onItemChosen, and the checked state is read from the agentSettings flow. A local flag
 * links dismissal and clicks, so the click that closes the popup does not reopen it.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import com.android.studio.ml.SmlBundle.message
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.timeline.SelectableListRow

import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Used both as the popup's width and to shift its x offset left, which keeps the popup's right
 * edge level with the button's right edge.
 */
private val AGENT_SETTINGS_DIALOG_WIDTH = 220.dp

/** A button that shows the agent options, such as auto-approving tool calls. */
@Composable
fun AgentOptionsButton(
  controller: AgentOptionsDialogController,
  modifier: Modifier = Modifier,
  studioBotFlags: StudioBotFlags = StudioBot.flags,
) {
  // Null until the first placement callback, so the popup is never composed before the button has
  // been placed, even if the controller says it is showing.
  var buttonCoordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
  // Tracks whether the popup was just dismissed, so the click that dismissed it
  // does not show it again.
  var wasDialogJustDismissed by remember { mutableStateOf(false) }

  IconActionButton(
    key = AllIconsKeys.General.Settings,
    contentDescription =
      message("sml.studiobot.timeline.query.optionsPopup.title"),
    onClick = remember(controller) {
      {
        // The popup is dismissed first before onClick is processed,
        // so wasDialogJustDismissed is true when the onClick immediately gets
        // processed
        if (!wasDialogJustDismissed) {
          controller.toggleDialog()
        }
        // Reset after every click, so at most the one click that follows a dismissal is swallowed.
        wasDialogJustDismissed = false
      }
    },
    tooltipPlacement =
      TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.BottomCenter,
        offset = DpOffset(x = 0.dp, y = -40.dp),
      ),
    modifier =
      modifier
        .testTag("chat.timeline.content.optionsButton.root")
        .pointerHoverIcon(PointerIcon.Default)
        .onPlaced { buttonCoordinates = it.parentLayoutCoordinates }
        .onHover { isEnter ->
          if (isEnter) {
            // hideDialog sets the flag on any dismissal, including clicks elsewhere, so entering
            // the button clears it again and the next real click still toggles.
            wasDialogJustDismissed = false
          }
        },
  ) {
    Text(message("sml.studiobot.timeline.query.optionsPopup.title"))
  }

  buttonCoordinates?.let { coordinates ->
    if (controller.isDialogShowing) {
      // Converted to pixels below because Offset and the bounds are in pixels, not dp.
      val distanceFromButtonDp = 8.dp
      val distanceFromButtonPx: Int
      val dialogWidthPx: Int
      with(LocalDensity.current) {
        distanceFromButtonPx = distanceFromButtonDp.roundToPx()
        dialogWidthPx = AGENT_SETTINGS_DIALOG_WIDTH.roundToPx()
      }

      // Example: topRight (300, 40) px at density 1 gives x = 300 - 220 = 80 and y = 40 - 8 = 32,
      // so the offset is (80, 32).
      val buttonTopRight = coordinates.boundsInParent().topRight
      val dialogOffset =
        Offset(
          x = buttonTopRight.x - dialogWidthPx,
          y = buttonTopRight.y - distanceFromButtonPx,
        )

      // Remembered per controller so the popup receives a stable callback across recompositions.
      val hideDialog = remember(controller) {
        {
          controller.hideDialog()
          // Prevent the click that dismissed the dialog from toggling it open again.
          wasDialogJustDismissed = true
        }
      }

      AgentOptionsDialog(
        controller = controller,
        offset = dialogOffset,
        onDismissRequest = hideDialog,
        studioBotFlags
      )
    }
  }
}

@Composable
fun AgentOptionsDialog(
  controller: AgentOptionsDialogController,
  offset: Offset,
  onDismissRequest: () -> Unit,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
) {
  // The float coordinates are truncated toward zero, so 80.9 becomes 80.
  val intOffset = IntOffset(offset.x.toInt(), offset.y.toInt())
  // Collected once here and passed down, so each toggle row recomposes when the setting's flow
  // emits.
  val autoApprove by controller.agentSettings.isAutoApproveEnabled().collectAsState()

  PopupContainer(
    onDismissRequest = onDismissRequest,
    horizontalAlignment = Alignment.Start,
    modifier =
      modifier
        .testTag("chat.timeline.content.optionsButton.optionsDialog.root")
        .width(AGENT_SETTINGS_DIALOG_WIDTH),
    // Allow the QueryBox or other containers to still receive gesture input
    // i.e.; hover events
    properties = PopupProperties(focusable = false),
    positionProvider = remember(offset) { PopupAboveOffsetPositionProvider(intOffset) },
  ) {
    // Apply the padding inside the PopupContainer
    // so that the gesture events are still
    // registered in the edge of the container
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
      // Rows are drawn in the controller's order, and the index only feeds the per-row test tag.
      controller.rows.forEachIndexed { index, row ->
        when (row) {
          is AgentOptionsDialogSelectableItem.AutoApproveToggle -> {
            AutoApproveToggleRow(
              row,
              controller,
              index,
              autoApprove,
              // Uses the "ask to edit" wording when the agent changes drawer is enabled
              useAskToEditSettingName = studioBotFlags.isAgentChangesDrawerEnabled(),
            )
          }

          is MainHeader -> MainHeaderRow()
        }
      }
    }
  }
}

@Composable
private fun AutoApproveToggleRow(
  item: AgentOptionsDialogSelectableItem.AutoApproveToggle,
  controller: AgentOptionsDialogController,
  index: Int,
  isAutoApproveEnabled: Boolean,
  useAskToEditSettingName: Boolean,
) {
  SelectableListRow(
    item,
    controller,
    modifier =
      Modifier.testTag(
        LayoutTags.Timeline.Content.QueryBox.OptionsButton.OptionsDialog.AutoApproveToggle(
            index,
          )
          .root,
      ),
  ) {
    Spacer(Modifier.width(4.dp))
    val checkboxModifier =
      Modifier.testTag("chat.timeline.content.optionsButton.optionsDialog.checkbox")

    val settingName =
      if (useAskToEditSettingName) {
          message("sml.studiobot.timeline.query.optionsPopup.askToEdit.title")
      } else {
          message("sml.studiobot.timeline.query.optionsPopup.autoApprove.title")
      }
    // The ask-to-edit wording inverts the checkbox, so with auto-approve enabled the box shows
    // unchecked, and with it disabled the box shows checked.
    val checked = if (useAskToEditSettingName) !isAutoApproveEnabled else isAutoApproveEnabled
    CheckboxRow(
      text = settingName,
      checked = checked,
      onCheckedChange = remember(controller, item) { { controller.onItemChosen(item) } },
      modifier = checkboxModifier,
    )
  }
}

@Composable
private fun MainHeaderRow() {
  Row(
    modifier =
      Modifier.testTag("chat.timeline.content.optionsButton.optionsDialog.header")
        .height(JewelTheme.globalMetrics.rowHeight)
        .fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Indents the header text so it roughly lines up with the checkbox text in the rows below.
    Spacer(Modifier.width(5.dp))
    Text(
      message("sml.studiobot.timeline.query.optionsPopup.title"),
      color = JewelTheme.globalColors.text.info,
      fontWeight = FontWeight.SemiBold,
      style = JewelTheme.typography.medium
    )
  }
}
