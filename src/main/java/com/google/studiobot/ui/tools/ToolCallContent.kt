/*
 * Renders one tool-call item of the agent timeline. ToolCallContent handles a missing payload and
 * the permission-check wait state first, then looks the call up in the ToolPresenterStore by
 * trajectory and step. A presenter's UI state goes to a tool-specific composable, a legacy
 * renderer draws the payload itself, and anything unresolved gets a generic collapsible fallback.
 * The fallback shows an icon and status-dependent title above the call written as name(key =
 * value, ...) text, plus the response once the step is final. toolIconKey maps each ToolIconEnum
 * to an IDE or plugin icon key.
 */
package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.PermissionsApprovalEvent
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.api.KnowledgeResultsToolPayloadPresenter
import com.google.studiobot.ui.api.PayloadController
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.google.studiobot.ui.api.ResolvedToolRenderer
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.google.studiobot.ui.api.ToolCallKey
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.google.studiobot.ui.api.ToolPresenterStore
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun ToolCallContent(
  item: TimelineItemUiState.ToolCall,
  toolPresenterStore: ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
) {
  // The cast only changes the static type: generic arguments are erased, so no check of the
  // payload's contents happens here.
  @Suppress("UNCHECKED_CAST") val payload = item.payload as ToolCallPayload<Any>?
  if (payload == null) {
    // With no payload the fallback shows "Tool Call: <toolName>" and the generic icon, because
    // both derived values are null.
    FallbackToolCallUi(item = item, toolPayload = null)
    return
  }

  // While the step waits for a permission check, this panel replaces any tool renderer; the return
  // at the end stops the normal rendering below from also running.
  if (item.status == StepStatus.WAIT_FOR_COMPUTATION) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      val permissionName = item.checkingPermissionName
      // For a permission named "X" this yields "Agent checking permission: X ..."; with no name
      // the plural, nameless text is used.
      val title = permissionName?.let { "Agent checking permission: $it ..." } ?: "Agent checking permissions..."

      // A tooltip is only passed when a name exists, and SingleLineCustomToolCall enables it only
      // if the title is cut off.
      SingleLineCustomToolCall(title = title, icon = SmlIconsCompose.ToolCalls.security, tooltipText = permissionName?.let { "Agent checking permission: $it" })
      DisableSelection {
        Row(modifier = Modifier.padding(start = 28.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
          BotCircularProgressIndicator(Modifier.size(14.dp))
          // Each link resolves the pending supervision through onEvent: Approved and Denied carry
          // a fixed reason string, while the third link sends Ask.
          Link("Approve now", onClick = { onEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Approved("Manually approved")))) }, textStyle = JewelTheme.typography.medium)
          Link("Reject now", onClick = { onEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Denied("Manually denied")))) }, textStyle = JewelTheme.typography.medium)
          Link("Choose myself", onClick = { onEvent(TrajectoryEvent.PermissionsApproval(PermissionsApprovalEvent.ResolveSupervision(PermissionDecision.Ask))) }, textStyle = JewelTheme.typography.medium)
        }
      }
    }
    return
  }

  // The key is rebuilt only when the trajectory or step id changes.
  val toolCallKey = remember(item.trajectoryId, item.stepId) { ToolCallKey(item.trajectoryId, item.stepId) }
  // The store is queried again only when the key or the status changes, so a renderer registered
  // later for the same status is not picked up until one of them changes.
  val resolved = remember(toolCallKey, item.status) { toolPresenterStore.get(toolCallKey) }

  when (resolved) {
    is ResolvedToolRenderer.Presenter -> {
      // collectAsState subscribes to the presenter's state flow, so each new state recomposes this
      // branch.
      val uiState = resolved.presenter.uiState.collectAsState().value
      when (uiState) {
        is CustomToolUiState.ReadFile -> {
          // These casts rely on the store pairing each state type with its matching presenter
          // class; a mismatch throws ClassCastException during composition.
          val presenter = resolved.presenter as ReadFileToolPayloadPresenter
          // Remembering the bound reference keeps the same callback instance across recompositions
          // instead of creating a new one each time.
          val onNavigateToPath = remember(presenter) { presenter::navigateToPath }
          ReadFileTool(uiState, onNavigate = onNavigateToPath)
        }
        is CustomToolUiState.ReadFileOutline -> ReadFileOutlineToolUi(uiState, resolved.presenter as ReadFileOutlineToolPayloadPresenter)
        is CustomToolUiState.SearchResults -> SearchResultsToolUi(uiState, resolved.presenter as SearchResultsToolPayloadPresenter)
        is CustomToolUiState.AkbResults -> AkbResults(uiState, resolved.presenter as KnowledgeResultsToolPayloadPresenter)
        is CustomToolUiState.AnalyzeFile -> AnalyzeFileTool(uiState)
        is CustomToolUiState.AskUser -> AskUserToolUi(uiState)
        is CustomToolUiState.SubAgent -> SubAgent(uiState, toolPresenterStore, onEvent)
        is CustomToolUiState.GenerateImage -> GenerateImageToolUi(uiState)
        is CustomToolUiState.ReadUrl -> ReadUrlToolUi(uiState)
        is CustomToolUiState.RunShellCommand -> RunShellCommandToolUi(uiState, resolved.presenter as RunShellCommandToolPayloadPresenter)
        // A presenter that has not produced a state yet is shown with the generic fallback.
        null -> FallbackToolCallUi(item, payload)
      }
    }
    is ResolvedToolRenderer.Legacy -> {
      // The renderer is cast to the Any-typed payload so it matches the static type of payload in
      // the call below.
      @Suppress("UNCHECKED_CAST")
      RenderLegacyToolCall(payload, resolved.renderer as ToolPayloadRenderer<ToolCallPayload<Any>, PayloadController>, resolved.controller)
    }
    null -> {
      FallbackToolCallUi(item, payload)
    }
  }
}

/**
 * The type parameters tie the payload and controller to the renderer's types, so Render can be
 * called without further casts.
 */
@Composable
private fun <P : ToolCallPayload<*>, C : PayloadController> RenderLegacyToolCall(
  payload: P,
  renderer: ToolPayloadRenderer<P, C>,
  controller: C,
) {
  renderer.Render(payload, controller)
}

/**
 * Draws a single-line tool header; with tooltip text, the tooltip turns on only after text layout
 * reports that the title overflowed its width.
 */
@Composable
fun SingleLineCustomToolCall(title: String, icon: IconKey, tooltipText: String? = null) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp)
  ) {
    SingleLineToolCall(Modifier) {
      if (tooltipText != null) {
        // Keying on title resets the overflow flag when the title changes, so a stale value is not
        // used before the next layout.
        var hasVisualOverflow by remember(title) { mutableStateOf(false) }
        // The weight goes on the Tooltip wrapper because it is the child of the row; the title
        // then fills that slot.
        Tooltip(tooltip = { Text(tooltipText) }, modifier = Modifier.weight(1f), enabled = hasVisualOverflow) {
          ToolIconAndTitle(icon = icon, title = title, collapsed = false, modifier = Modifier.fillMaxWidth(), singleLine = true, onTextLayout = { hasVisualOverflow = it.hasVisualOverflow })
        }
      } else {
        ToolIconAndTitle(icon = icon, title = title, collapsed = false, modifier = Modifier.weight(1f), singleLine = true)
      }
    }
  }
}

@Composable
private fun FallbackToolCallUi(item: TimelineItemUiState.ToolCall, toolPayload: ToolCallPayload<Any>?) {
  // A DONE step uses the payload's completed text; every other status uses its running text, and a
  // null payload gives "Tool Call: <toolName>".
  val title = remember(item.status, toolPayload) {
    toolPayload?.let {
      if (item.status == StepStatus.DONE) it.completedDisplayText else it.runningDisplayText
    } ?: "Tool Call: ${item.toolName}"
  }

  // Null when the payload or its icon is null; the title slot then falls back to the generic tool
  // icon.
  val icon = remember(toolPayload) { getIconForToolPayload(toolPayload) }

  SimpleToolCallUi(
    title = { isCollapsed ->
      ToolIconAndTitle(
        icon = icon ?: SmlIconsCompose.ToolCalls.generic,
        title = title,
        collapsed = isCollapsed,
      )
    },
    content = {
      FallbackToolContent(item)
    },
  )
}

@Composable
private fun FallbackToolContent(item: TimelineItemUiState.ToolCall) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
  ) {
    val toolCallText = remember(item.toolName, item.args) {
      // The arguments are copied into a new map with the same values, typed as the Map<String,
      // Any?> that computeToolCallText takes.
      computeToolCallText(item.toolName, item.args.mapValues { it.value })
    }
    ContentPart(title = "Tool call", text = toolCallText)

    // The response appears only once the step is in a final state and its message has non-blank
    // text.
    if (item.status.isFinalState()) {
      val responseMessage = item.response.message
      if (!responseMessage.isNullOrBlank()) {
        Spacer(Modifier.height(6.dp))
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth(), color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor)
        Spacer(Modifier.height(6.dp))
        ContentPart(title = "Response", text = responseMessage)
      }
    }
  }
}

@Composable
private fun ContentPart(title: String, text: String) {
  Column(modifier = Modifier.padding(horizontal = 6.dp)) {
    Text(title, color = JewelTheme.globalColors.text.info, style = JewelTheme.typography.medium)
    Spacer(Modifier.height(6.dp))

    // This box will be constrained to the width of the parent, but the text inside can be wider.
    HorizontallyScrollableContainer(modifier = Modifier.fillMaxWidth()) {
      // Empty text becomes "Nothing to show"; otherwise only one trailing newline is dropped, so
      // "ok\n" shows "ok" and "ok\n\n" shows "ok" plus a newline.
      val textToRender = remember(text) {
        if (text.isNotEmpty()) {
          text.removeSuffix("\n")
        } else {
          "Nothing to show"
        }
      }
      Text(textToRender, style = JewelTheme.editorTextStyle)
    }
  }
}

/**
 * For name "read" and args {path = "a"} this gives read( / path = "a" / ) on three lines, each
 * argument indented two spaces; no arguments gives "read()".
 */
private fun computeToolCallText(name: String, args: Map<String, Any?>): String {
  if (args.isEmpty()) return "$name()"
  // Entries come out in the map's iteration order, separated by a comma and a new indented line.
  return name + "(\n  " + args.entries.joinToString(",\n  ") { (key, value) -> "$key = ${value.toValueString()}" } + "\n)"
}

/**
 * Strings are quoted and escaped, other character sequences are converted to String first, lists
 * are formatted element by element (recursively), and anything else uses its own toString.
 */
private fun Any?.toValueString(): String {
  return when (this) {
    null -> "null"
    is String -> this.toPythonStringLiteral()
    is CharSequence -> this.toString().toValueString()
    is List<*> -> "[" + this.joinToString(", ") { it.toValueString() } + "]"
    else -> this.toString()
  }
}

private fun String.toPythonStringLiteral(): String {
  // Backslashes must be doubled before the other replacements, or the backslashes they add would
  // be doubled too; a newline becomes a backslash followed by a real newline, so "a\nb" still
  // spans two lines.
  val escaped = this
    .replace("\\", "\\\\") // Escape backslashes first
    .replace("\"", "\\\"") // Escape double quotes
    .replace("\r", "\\r")  // Escape carriage returns
    .replace("\n", "\\\n") // Escape newlines

  return "\"$escaped\""
}

private fun getIconForToolPayload(payload: ToolCallPayload<*>?): IntelliJIconKey? {
  // The return inside the elvis exits with null when either the payload or its icon is null,
  // skipping the lookup.
  return toolIconKey(payload?.icon ?: return null)
}

/** The timeline icon of [toolIcon]. */
fun toolIconKey(toolIcon: ToolIconEnum): IntelliJIconKey {
  // The when has no else branch, so any ToolIconEnum constant added later must get a mapping here
  // or this will not compile; entries use either a built-in IDE icon key or an icon from
  // SmlIconsCompose.
  return when (toolIcon) {
    ToolIconEnum.READ -> AllIconsKeys.Actions.Preview
    ToolIconEnum.EDIT -> AllIconsKeys.Actions.Edit
    ToolIconEnum.SEARCH -> AllIconsKeys.Actions.Search
    ToolIconEnum.VCS -> AllIconsKeys.Vcs.Branch
    ToolIconEnum.ANALYZE -> AllIconsKeys.Actions.DependencyAnalyzer
    ToolIconEnum.TERMINAL -> AllIconsKeys.Debugger.Console
    ToolIconEnum.WEB -> AllIconsKeys.General.Web
    ToolIconEnum.MCP -> AllIconsKeys.Webreferences.Server
    ToolIconEnum.DELETE -> AllIconsKeys.General.Delete
    ToolIconEnum.EXECUTE -> AllIconsKeys.Actions.Execute
    ToolIconEnum.SHELL -> SmlIconsCompose.ToolCalls.shell
    ToolIconEnum.KNOWLEDGE -> SmlIconsCompose.ToolCalls.knowledge
    ToolIconEnum.IMAGE -> SmlIconsCompose.ToolCalls.image
    ToolIconEnum.PLAN -> SmlIconsCompose.ToolCalls.plan
    ToolIconEnum.LIST -> AllIconsKeys.Actions.ListFiles
    ToolIconEnum.GITIGNORE -> SmlIconsCompose.ToolCalls.gitignore
    ToolIconEnum.TIMER -> SmlIconsCompose.ToolCalls.timer
    ToolIconEnum.DEVICE -> SmlIconsCompose.ToolCalls.deviceManager
    ToolIconEnum.UICHECK -> SmlIconsCompose.ToolCalls.uiCheck
    ToolIconEnum.DEPLOY -> SmlIconsCompose.ToolCalls.deployToDevice
    ToolIconEnum.SCREENSHOT -> SmlIconsCompose.ToolCalls.screenshot
    ToolIconEnum.ADB -> SmlIconsCompose.ToolCalls.adb
    ToolIconEnum.LOGCAT -> SmlIconsCompose.ToolCalls.logcat
    ToolIconEnum.ASK_USER -> SmlIconsCompose.ToolCalls.question
    ToolIconEnum.GRADLE -> SmlIconsCompose.ToolCalls.gradle
  }
}
