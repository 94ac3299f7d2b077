/*
 * Renders a pending permission request as a bordered panel showing its description and a set of
 * buttons. Every button only sends a PermissionsApprovalEvent, so the handler of onEvent is what
 * answers the request. The panel has two layouts: with a supervision explanation the buttons
 * resolve the supervision, and without one they list the request's own options.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.PermissionsApprovalUiState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The inline permission prompt of a waiting tool call: what the agent wants and the choices. When
 * the supervisor handed the request back, its explanation comes first with "Approve now", "Reject
 * now" and "Choose myself".
 */
@Composable
fun PermissionApprovalPanel(
  permissionsApprovalState: PermissionsApprovalUiState,
  onEvent: (PermissionsApprovalEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Any state other than Pending renders nothing at all.
  val state = permissionsApprovalState as? PermissionsApprovalUiState.Pending ?: return
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.Thinker.cornerRadius)
  Column(
    modifier
      .fillMaxWidth()
      .background(StudioBotComposeUi.Timeline.Thinker.background, shape)
      .border(1.dp, StudioBotComposeUi.Timeline.QueryBox.borderColor, shape)
      .padding(12.dp)
      .testTag("trajectory.permissionPanel"),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Text(state.description, style = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.SemiBold))
    // Held in a local so the null check lets it be passed on as non-null.
    val explanation = state.supervisionExplanation
    if (explanation != null) {
      InfoText(explanation)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approve now and Reject now resolve with the fixed reasons "Manually approved" and
        // "Manually denied". Choose myself resolves with Ask, which hands the decision back
        // instead of giving a verdict.
        DefaultButton(onClick = { onEvent(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Approved("Manually approved"))) }) { Text("Approve now") }
        OutlinedButton(onClick = { onEvent(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Denied("Manually denied"))) }) { Text("Reject now") }
        OutlinedButton(onClick = { onEvent(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Ask)) }) { Text("Choose myself") }
      }
    } else {
      // Options appear in list order. The option marked default gets the primary button style and
      // the rest are outlined, all at full width. Each button sends the option's own index, not
      // its position in this list.
      state.options.forEach { option ->
        val button: @Composable (@Composable () -> Unit) -> Unit =
          if (option.isDefault) { content -> DefaultButton(onClick = { onEvent(PermissionsApprovalEvent.SelectOption(option.index)) }, modifier = Modifier.fillMaxWidth()) { content() } }
          else { content -> OutlinedButton(onClick = { onEvent(PermissionsApprovalEvent.SelectOption(option.index)) }, modifier = Modifier.fillMaxWidth()) { content() } }
        button { Text(option.label) }
        // A missing or blank description shows nothing, so no empty info line appears under the
        // button.
        option.description?.takeIf { it.isNotBlank() }?.let { InfoText(it) }
      }
    }
  }
}
