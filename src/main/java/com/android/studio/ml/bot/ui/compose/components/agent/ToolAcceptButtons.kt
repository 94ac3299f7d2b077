/*
 * Renders the approve and reject buttons for an agent tool call, plus an optional auto-accept
 * button. ToolAcceptButtons lays the buttons out and passes each click straight to the caller's
 * lambda. The auto-accept label and its tooltip both choose between two sets of message keys based
 * on the agent-changes-drawer flag. The flag value read here is handed to
 * AutoAcceptTooltipContent, so the label and the tooltip heading always use the same key. Test
 * tags for every button come from the supplied acceptVerbsTag.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBot
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun ToolAcceptButtons(
  onApprove: () -> Unit,
  onReject: () -> Unit,
  acceptVerbsTag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex.ToolCall.AcceptVerbs,
  modifier: Modifier = Modifier,
  onEnableAutoAccept: (() -> Unit)? = null,
) {
  // DisableSelection keeps the button labels out of any surrounding text selection, so dragging
  // across the timeline does not pick up button text.
  DisableSelection {
    // FlowRow wraps the buttons onto further lines when the width runs out, with 8dp between
    // buttons and 5dp between wrapped lines.
    FlowRow(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
      DefaultButton(
        onClick = onApprove,
        modifier = Modifier.testTag(acceptVerbsTag.acceptButton),
      ) {
        Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.accept"))
      }
      OutlinedButton(
        onClick = onReject,
        modifier = Modifier.testTag(acceptVerbsTag.rejectButton),
      ) {
        Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.reject"))
      }
      // The auto-accept button appears only when a callback is supplied. With null, only approve
      // and reject are shown, and inside the block `it` is that callback.
      onEnableAutoAccept?.let {
        // The flag is read once here and passed to the tooltip as well, so the button text and
        // tooltip text cannot disagree within one composition.
        val useNewAutoAcceptLanguage = StudioBot.flags.isAgentChangesDrawerEnabled
        Tooltip(tooltip = { AutoAcceptTooltipContent(useNewAutoAcceptLanguage) }) {
          OutlinedButton(onClick = it, modifier = Modifier.testTag(acceptVerbsTag.autoAcceptButton)) {
            val text = if (useNewAutoAcceptLanguage) {
              SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new")
            } else {
              SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept")
            }
            // One line with ellipsis means a long translated label is cut short instead of making
            // the button taller than its neighbours.
            Text(
              text = text,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )
          }
        }
      }
    }
  }
}

/**
 * Builds the tooltip as a semibold heading, then two info-coloured description lines. The second
 * line is followed by a settings icon that has no accessibility description.
 */
@Composable
private fun AutoAcceptTooltipContent(useNewAutoAcceptLanguage: Boolean) {
  Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
    Text(
      if (useNewAutoAcceptLanguage) {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new")
      } else {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept")
      },
      fontWeight = FontWeight.SemiBold)
    Text(
      if (useNewAutoAcceptLanguage) {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new.description1")
      } else {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.description1")
      },
      color = JewelTheme.globalColors.text.info
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      Text(
        if (useNewAutoAcceptLanguage) {
          SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.new.description2")
        } else {
          SmlBundle.message("sml.studiobot.timeline.agent.tool.verb.auto-accept.description2")
        },
        color = JewelTheme.globalColors.text.info
      )
      Spacer(Modifier.width(5.dp))

      Icon(AllIconsKeys.General.Settings, contentDescription = null)
    }
  }
}
