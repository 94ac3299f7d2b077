/*
 * Builds the Compose panel for a quick edit. It has a query text area, a markdown area for agent
 * output, a model picker and an action row that depends on status. QuickEditPanel collects the
 * controller's state flows, and each new value recomposes the panel. The action row picks exactly
 * one sub-panel from a fixed priority order. Every button and effect goes back through the
 * controller, using calls such as submitQuery, cancel, openConversationInChatWindow, setQuery,
 * clearStatus and requestUpdate. One canSubmitQuery check is shared by every submit button and by
 * the editor key override, so they all agree on when a query may be sent.
 */
package com.android.studio.ml.bot.ui.compose.quickedit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpOffset

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.UndecoratedTextArea
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.trajectory.ModelPicker
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapUtil

import icons.SmlIconsCompose

import javax.swing.KeyStroke

import kotlinx.coroutines.delay

import kotlin.time.Duration.Companion.milliseconds

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/**
 * Gets the Enter shortcut as the keymap displays it. The value is computed once, when this
 * top-level property is initialized, and is shown in the submit tooltip.
 */
val submitHotkeyText: String = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"), null))

/**
 * Shown in the stop tooltip as a fixed literal, unlike the submit hotkey, which is read from the
 * keymap.
 */
const val STOP_HOTKEY_TEXT = "Esc"

/**
 * Anchors the tooltip's bottom center to the component's top center and shifts it up by 40 dp, so
 * the tooltip sits above the hovered element. Every tooltip in this panel shares this placement.
 */
@OptIn(ExperimentalFoundationApi::class)
private val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(anchor = Alignment.TopCenter, alignment = Alignment.BottomCenter, offset = DpOffset(x = 0.dp, y = (-40).dp))

@Composable
fun QuickEditPanel(controller: QuickEditController) {
  val isGenerating by controller.isGenerating.collectAsState()
  val isTaskCompleted by controller.isTaskCompleted.collectAsState()
  val hasChanges by controller.hasChanges.collectAsState()
  val errorMessage by controller.errorMessage.collectAsState()
  val continueInChat by controller.continueInChat.collectAsState()
  val agentOutput by controller.agentOutput.collectAsState()
  val queryBoxState = controller.queryBoxState
  val modelPickerState by controller.modelPickerController.uiState.collectAsState()
  val focusRequester = remember { FocusRequester() }
  // Keyed on Unit, so focus is requested once when the panel enters composition. The 50 ms wait is
  // skipped in unit test mode, so tests focus at once.
  LaunchedEffect(Unit) {
    if (!ApplicationManager.getApplication().isUnitTestMode) {
      delay(50.milliseconds)
    }
    focusRequester.requestFocus()
  }
  LaunchedEffect(isTaskCompleted) {
    // Clears the query once a task finished without an error or a chat hand-off.
    if (isTaskCompleted) {
      // A blank message counts as absent here. The action row below tests only for null, so a
      // blank error still shows the error panel.
      if (errorMessage.isNullOrBlank() && continueInChat.isNullOrBlank()) {
        controller.setQuery("")
      }
    }
  }
  // Reading the text here makes the two effects below restart whenever the user edits the query.
  val queryText = queryBoxState.text
  // Only non-empty text clears the status. When the completion effect resets the box to "", this
  // effect does nothing, so the completed status stays on screen until the user types again.
  LaunchedEffect(queryText) {
    if (queryText.isNotEmpty()) {
      controller.clearStatus()
    }
  }
  // Runs on first composition and again after every change to the query or the agent output.
  LaunchedEffect(queryText, agentOutput) {
    controller.requestUpdate()
  }
  // Reads the current state each time it is called. Callers receive it as a function reference and
  // evaluate it when they render. For example, text "  " gives false, and so does a missing model
  // label or an active generation.
  fun canSubmitQuery(): Boolean =
    queryBoxState.text.isNotBlank() && modelPickerState.currentModelLabel != null && !isGenerating
  // Fixed 600 dp wide card: rounded background, matching rounded border, then inner padding.
  Column(
    modifier =
      Modifier.padding(vertical = 6.dp)
        .width(600.dp)
        .background(StudioBotComposeUi.Timeline.QueryBox.background, RoundedCornerShape(8.dp))
        .border(
          StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          StudioBotComposeUi.Timeline.QueryBox.borderColor,
          RoundedCornerShape(8.dp),
        )
        .padding(8.dp)
  ) {
    Box {
      // The text area is read-only while generating, and its height stays between 40 and 200 dp.
      // The 28 dp end padding leaves room for the 24 dp close button drawn over its top-right
      // corner. The key override modifier gets the same canSubmitQuery check as the buttons.
      UndecoratedTextArea(
        state = queryBoxState,
        modifier =
          Modifier.fillMaxWidth()
            .heightIn(min = 40.dp, max = 200.dp)
            .padding(end = 28.dp)
            .testTag("trajectory.timeline.content.queryBox.textField")
            .focusRequester(focusRequester)
            .then(getSystemEditorKeyOverrideModifier(controller, ::canSubmitQuery)),
        readOnly = isGenerating,
        style = JewelTheme.textAreaStyle,
        placeholder = { Text("Describe the change") },
        scrollState = rememberScrollState(),
      )
      // Close calls cancel, the same controller call as the stop button.
      IconButton(
        onClick = { controller.cancel() },
        modifier = Modifier.align(Alignment.TopEnd).size(24.dp),
      ) {
        Icon(AllIconsKeys.Actions.Close, contentDescription = null)
      }
    }
    AgentOutputArea(agentOutput, controller)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // When the model menu closes, focus goes back to the query box so typing can continue.
      ModelPicker(
        uiState = modelPickerState,
        onMenuClose = { focusRequester.requestFocus() },
        onEvent = { controller.modelPickerController.handleEvent(it) },
      )
      Spacer(Modifier.size(32.dp))
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // First match wins. If continueInChat and errorMessage are both set, only the chat panel
        // shows. Pending changes are skipped while generating, which falls through to the
        // completed or progress panel. The !! follow null checks, because delegated properties
        // cannot be smart-cast.
        if (continueInChat != null) {
          ContinueInChatPanel(continueInChat!!, isGenerating, controller)
        } else if (errorMessage != null) {
          ErrorPanel(errorMessage!!, isGenerating, controller, ::canSubmitQuery)
        } else if (hasChanges && !isGenerating) {
          HasChangesPanel(controller, ::canSubmitQuery)
        } else if (isTaskCompleted) {
          TaskCompletedPanel(controller, ::canSubmitQuery)
        } else if (isGenerating) {
          ProgressPanel(controller)
        } else {
          SubmitButton(controller, ::canSubmitQuery)
        }
      }
    }
  }
}

/**
 * Emits nothing when the output is empty or whitespace. Otherwise it shows the output as markdown
 * in a bordered box that scrolls once it passes 200 dp. Link clicks are passed to navigateToPath
 * on the controller's project.
 */
@Composable
private fun AgentOutputArea(agentOutput: String, controller: QuickEditController) {
  if (agentOutput.isBlank()) {
    return
  }
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .padding(vertical = 8.dp)
        .border(
          width = 1.dp,
          color = JewelTheme.globalColors.borders.normal,
          shape = RoundedCornerShape(4.dp),
        )
        .background(JewelTheme.globalColors.panelBackground, RoundedCornerShape(4.dp))
        .padding(8.dp)
        .heightIn(max = 200.dp)
        .verticalScroll(rememberScrollState())
  ) {
    Markdown(
      markdown = agentOutput,
      onUrlClick = { url ->
        controller.project.navigateToPath(url)
      },
    )
  }
}

/**
 * The tooltip shows the button label followed by the Enter shortcut in the info text color. The
 * enabled state is evaluated only when this button recomposes.
 */
@Composable
private fun SubmitButton(controller: QuickEditController, canSubmitQuery: () -> Boolean) {
  val submitButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
    append(" ")
    withStyle(style = SpanStyle(color = JewelTheme.globalColors.text.info)) {
      append(submitHotkeyText)
    }
  }
  Tooltip(tooltip = { Text(submitButtonText) }, tooltipPlacement = aboveComponentTooltipPlacement) {
    DefaultButton(
      onClick = { controller.submitQuery() },
      modifier =
        Modifier.testTag("trajectory.timeline.content.queryBox.submitButton")
          .pointerHoverIcon(PointerIcon.Default),
      enabled = canSubmitQuery(),
      style = rememberSendButtonStyle(),
    ) {
      Text(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
    }
  }
}

/**
 * Always enabled and calls cancel. Its tooltip pairs the label with the fixed Esc text.
 */
@Composable
private fun StopButton(controller: QuickEditController) {
  val stopButtonText = buildAnnotatedString {
    append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
    append(" ")
    withStyle(style = SpanStyle(color = JewelTheme.globalColors.text.info)) {
      append(STOP_HOTKEY_TEXT)
    }
  }
  Tooltip(tooltip = { Text(stopButtonText) }, tooltipPlacement = aboveComponentTooltipPlacement) {
    DefaultButton(
      onClick = {
        controller.cancel()
      },
      modifier =
        Modifier.testTag("trajectory.timeline.content.queryBox.stopButton")
          .pointerHoverIcon(PointerIcon.Default),
      style = rememberStopButtonStyle(),
    ) {
      Text(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
    }
  }
}

/**
 * Shows a warning icon and the hand-off message, cut to one ellipsized line, with the full text in
 * a tooltip. weight(1f, fill = false) lets the message shrink so the buttons keep their space. The
 * stop button is added only while generating.
 */
@Composable
private fun ContinueInChatPanel(continueInChat: String, isGenerating: Boolean, controller: QuickEditController) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Icon(SmlIconsCompose.warning, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Tooltip(
      modifier = Modifier.weight(1f, fill = false),
      tooltip = { Text(continueInChat) },
      tooltipPlacement = aboveComponentTooltipPlacement,
    ) {
      Text(
        text = continueInChat,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        color = JewelTheme.globalColors.text.warning,
        style = JewelTheme.defaultTextStyle,
      )
    }
    Spacer(modifier = Modifier.width(8.dp))
    OutlinedButton(
      onClick = { controller.openConversationInChatWindow() },
      modifier = Modifier.height(24.dp),
    ) {
      Text(text = SmlBundle.message("sml.studiobot.timeline.plan.step.action.outline"))
    }
    if (isGenerating) {
      Spacer(modifier = Modifier.width(8.dp))
      StopButton(controller = controller)
    }
  }
}

/**
 * Has no Row of its own. Its label, chat button, spacer and submit button are placed straight into
 * the caller's end-aligned Row.
 */
@Composable
private fun TaskCompletedPanel(controller: QuickEditController, canSubmitQuery: () -> Boolean) {
  Text(
    text =
      SmlBundle.message("sml.studiobot.timeline.plan.step.status.completed"),
    modifier = Modifier.padding(end = 8.dp),
    style = JewelTheme.defaultTextStyle,
  )
  OutlinedButton(
    onClick = { controller.openConversationInChatWindow() },
    modifier = Modifier.height(24.dp),
  ) {
    Text(SmlBundle.message("sml.studiobot.timeline.plan.step.action.outline"))
  }
  Spacer(modifier = Modifier.width(8.dp))
  SubmitButton(controller, canSubmitQuery)
}

/**
 * Only the spinner and label are grouped in an inner Row. The chat and stop buttons go into
 * whichever Row calls this, either the main action row or the error panel's row.
 */
@Composable
private fun ProgressPanel(controller: QuickEditController) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator(Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(SmlBundle.message("sml.studiobot.timeline.plan.step.status.working"), style = JewelTheme.defaultTextStyle)
  }
  Spacer(modifier = Modifier.width(8.dp))
  OutlinedButton(
    onClick = { controller.openConversationInChatWindow() },
    modifier = Modifier.height(24.dp),
  ) {
    Text(SmlBundle.message("sml.studiobot.timeline.plan.step.action.outline"))
  }
  Spacer(modifier = Modifier.width(8.dp))
  StopButton(controller)
}

/**
 * Lets the user open the chat or submit a follow-up once generation has stopped with pending
 * changes.
 */
@Composable
private fun HasChangesPanel(controller: QuickEditController, canSubmitQuery: () -> Boolean) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    OutlinedButton(
      onClick = { controller.openConversationInChatWindow() },
      modifier = Modifier.height(24.dp),
    ) {
      Text(text = SmlBundle.message("sml.studiobot.timeline.plan.step.action.outline"))
    }
    Spacer(modifier = Modifier.width(8.dp))
    SubmitButton(controller, canSubmitQuery)
  }
}

/**
 * The error text keeps the same truncation and tooltip layout as the chat hand-off panel. While
 * generating it shows the progress controls next to the error. Otherwise it offers the chat and
 * submit buttons.
 */
@Composable
private fun ErrorPanel(
  errorMessage: String,
  isGenerating: Boolean,
  controller: QuickEditController,
  canSubmitQuery: () -> Boolean
) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Icon(SmlIconsCompose.error, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Tooltip(
      modifier = Modifier.weight(1f, fill = false),
      tooltip = { Text(errorMessage) },
      tooltipPlacement = aboveComponentTooltipPlacement,
    ) {
      Text(
        text = errorMessage,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        color = JewelTheme.globalColors.text.error,
        style = JewelTheme.defaultTextStyle,
      )
    }
    Spacer(modifier = Modifier.width(8.dp))
    if (isGenerating) {
      ProgressPanel(controller)
    } else {
      OutlinedButton(
        onClick = { controller.openConversationInChatWindow() },
        modifier = Modifier.height(24.dp),
      ) {
        Text(text = SmlBundle.message("sml.studiobot.timeline.plan.step.action.outline"))
      }
      Spacer(modifier = Modifier.width(8.dp))
      SubmitButton(controller, canSubmitQuery)
    }
  }
}

/**
 * Builds a stop-button style from the theme's StopButton colors and the default button style for
 * everything else. Focused, pressed and hovered all use the hovered background. The border color
 * is the same in every enabled state. The minimum width is lowered to 40 dp. The style is rebuilt
 * only when one of the four remember keys changes.
 */
@Composable
fun rememberStopButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  val background = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val backgroundHovered = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val border = StudioBotComposeUi.Timeline.QueryBox.StopButton.border

  return remember(baseStyle, background, backgroundHovered, border) {
    ButtonStyle(
      colors =
        ButtonColors(
          // background
          background = SolidColor(background),
          backgroundDisabled = baseStyle.colors.borderDisabled,
          backgroundFocused = SolidColor(backgroundHovered),
          backgroundPressed = SolidColor(backgroundHovered),
          backgroundHovered = SolidColor(backgroundHovered),
          // content
          content = baseStyle.colors.content,
          contentDisabled = baseStyle.colors.contentDisabled,
          contentFocused = baseStyle.colors.contentFocused,
          contentPressed = baseStyle.colors.contentPressed,
          contentHovered = baseStyle.colors.contentHovered,
          // borders
          border = SolidColor(border),
          borderDisabled = baseStyle.colors.borderDisabled,
          borderFocused = SolidColor(border),
          borderPressed = SolidColor(border),
          borderHovered = SolidColor(border),
        ),
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}

/**
 * Keeps the default button colors and metrics except for a 40 dp minimum width. The style is
 * rebuilt only when the theme's default button style changes.
 */
@Composable
fun rememberSendButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  return remember(baseStyle) {
    ButtonStyle(
      colors = baseStyle.colors,
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}
