/*
 * Draws the query input and turns its keys, clicks, pastes and drops into events and callbacks for
 * the caller. Beyond the latest text layout and scroll position, it keeps no state of its own. It
 * reads QueryBoxState for the text, chips, attachments and completion anchor, and collects the
 * completion popup's flow. While the popup is open, a key handler sends arrows, Enter, Tab and
 * Escape to it; otherwise Enter sends the query. The text layout the field reports is shared with
 * the chip overlay and with AcceptCompletion, so both can place things against the laid-out text.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.google.studiobot.ui.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.components.ReferenceChipsOverlay
import com.google.studiobot.ui.components.chipAwareTextStyle
import java.awt.datatransfer.DataFlavor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.Orientation

/**
 * The query box: the text with its @-reference chips and @-completion popup, image attachments,
 * the attach button, the model picker, the changes drawer and the send (or stop) button. Enter
 * sends, Shift+Enter starts a new line; files and images can be pasted or dropped on it.
 */
@Composable
fun QueryBox(
  queryBoxState: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmit: () -> Unit,
  onStopClick: (() -> Unit)?,
  onAddImageClick: () -> Unit,
  modelPickerState: ModelPickerUiState,
  onModelSelected: (ModelPickerEvent) -> Unit,
  onEvent: (QueryBoxEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  onChangesDrawerClick: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  isEnabled: Boolean = true,
) {
  // The text field replaces this on each layout pass, and it is null until the first one. While it
  // is null, accepting a completion is skipped.
  var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
  val completion by queryBoxState.completionPopup.collectAsState()
  val popupItems = completion?.items.orEmpty()
  // The popup shows and takes keys only when an '@' has set the anchor and the flow has items. An
  // empty item list leaves the keys to the normal handling.
  val isCompleting = queryBoxState.completionStartIndex != null && popupItems.isNotEmpty()
  // Sending is off while disabled, while a response runs (a stop callback is given), or when the
  // text is only whitespace, so "  \n" cannot be sent.
  val canSubmit = isEnabled && onStopClick == null && queryBoxState.textFieldState.text.isNotBlank()
  val textStyle = chipAwareTextStyle(JewelTheme.defaultTextStyle)
  val scrollState = rememberScrollState()
  // It is remembered per state object, so a new QueryBoxState gets callbacks that reach its own
  // transferable target.
  val dropTarget =
    remember(queryBoxState) {
      object : DragAndDropTarget {
        override fun onDrop(event: DragAndDropEvent): Boolean = queryBoxState.transferableTarget.onDrop(event)

        override fun onEntered(event: DragAndDropEvent) = queryBoxState.transferableTarget.onEntered(event)

        override fun onExited(event: DragAndDropEvent) = queryBoxState.transferableTarget.onExited(event)

        override fun onEnded(event: DragAndDropEvent) = queryBoxState.transferableTarget.onEnded(event)
      }
    }
  val shape = RoundedCornerShape(12.dp)

  // The border grows from 1 dp to 2 dp while the state shows drag-and-drop UI. A drag starts only
  // when the target accepts its transferable.
  Column(
    modifier
      .fillMaxWidth()
      .border(if (queryBoxState.showDragAndDropUi) 2.dp else 1.dp, StudioBotComposeUi.Timeline.QueryBox.borderColor, shape)
      .background(JewelTheme.globalColors.panelBackground, shape)
      .dragAndDropTarget(
        shouldStartDragAndDrop = { queryBoxState.transferableTarget.canDropOrPaste(it.awtTransferable) },
        target = dropTarget,
      )
      .padding(8.dp)
      .testTag("trajectory.queryBox"),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    if (isCompleting) {
      // The !! holds because isCompleting requires items from completion. A click first selects
      // the item and then accepts it with the current layout, while Enter and Tab accept the item
      // already selected.
      CompletionPopup(completion!!, onSelect = { item ->
        onCompletionPopupEvent(CompletionPopupEvent.SelectItem(item))
        layout?.let { onEvent(QueryBoxEvent.AcceptCompletion(it)) }
      })
    }
    TextAreaImageAttachments(
      attachments = queryBoxState.imageAttachments,
      onRemoveImageAttachment = { onEvent(QueryBoxEvent.RemoveImageAttachment(it)) },
    )
    // The field, the placeholder and the chip overlay share one box, so the placeholder and chips
    // draw over the text from the same origin.
    Box {
      BasicTextField(
        state = queryBoxState.textFieldState,
        enabled = isEnabled,
        textStyle = textStyle.copy(color = JewelTheme.globalColors.text.normal),
        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
        scrollState = scrollState,
        onTextLayout = { getResult -> layout = getResult() },
        modifier =
          Modifier.fillMaxWidth()
            .heightIn(min = 36.dp, max = 200.dp)
            .focusRequester(focusRequester)
            .testTag("trajectory.queryBox.textField")
            .onPreviewKeyEvent { event ->
              if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
              // This runs before the field sees the key, and returning true consumes it.
              // Completion keys are checked first, so while the popup is open, Enter accepts a
              // completion instead of sending.
              when {
                isCompleting && event.key == Key.DirectionDown -> { onCompletionPopupEvent(CompletionPopupEvent.MoveSelectionDown); true }
                isCompleting && event.key == Key.DirectionUp -> { onCompletionPopupEvent(CompletionPopupEvent.MoveSelectionUp); true }
                // Enter and Tab are consumed even with no layout yet, so they never reach the
                // field as text while completing.
                isCompleting && (event.key == Key.Enter || event.key == Key.Tab) -> { layout?.let { onEvent(QueryBoxEvent.AcceptCompletion(it)) }; true }
                isCompleting && event.key == Key.Escape -> { onEvent(QueryBoxEvent.ResetCompletionState); true }
                // Plain Enter is always consumed, so it never inserts a newline, even when sending
                // is off. Shift+Enter falls through to the field and breaks the line.
                event.key == Key.Enter && !event.isShiftPressed -> { if (canSubmit) onSubmit(); true }
                event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed) -> {
                  // Files and images go through the transferable target; plain text is pasted by
                  // the text field itself.
                  val contents = queryBoxState.clipboardContents()
                  // An empty clipboard, or data with a string flavor, falls through to the field.
                  // Only data without text, such as files or images, becomes a PasteTransferable
                  // event.
                  if (contents != null && !contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    onEvent(QueryBoxEvent.PasteTransferable(contents))
                    true
                  } else false
                }
                else -> false
              }
            },
      )
      // The hint shows only when the text is entirely empty, so a single space hides it.
      if (queryBoxState.textFieldState.text.isEmpty()) {
        InfoText("Ask the agent, @ to add context")
      }
      // Chips are drawn over their text ranges with the field's layout and scroll state, so they
      // scroll with the text. Their remove and click actions become events.
      ReferenceChipsOverlay(
        textLayoutResult = layout,
        inlineReferences = queryBoxState.inlineReferences,
        scrollState = scrollState,
        backgroundColor = StudioBotComposeUi.Timeline.QueryBox.chipColor,
        onRemoveReference = { onEvent(QueryBoxEvent.RemoveInlineReference(it)) },
        onClickReference = { onEvent(QueryBoxEvent.NavigateToReference(it.referencedItem)) },
        textStyle = textStyle,
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      IconButton(onClick = onAddImageClick, enabled = isEnabled, modifier = Modifier.testTag("trajectory.queryBox.attach")) {
        Icon(AllIconsKeys.General.Add, contentDescription = "Attach")
      }
      // Model choices go straight to onModelSelected, and closing the picker's menu does nothing
      // here.
      com.google.studiobot.ui.trajectory.ModelPicker(modelPickerState, onMenuClose = {}, onEvent = onModelSelected)
      // The caller's composable is placed inline here, so it supplies the drawer's control itself.
      onChangesDrawerClick()
      // The weighted spacer pushes the send or stop button to the end of the row.
      Spacer(Modifier.weight(1f))
      // A stop callback means a response is running. The stop button then replaces send, and it
      // has no enabled flag, so isEnabled does not turn it off.
      if (onStopClick != null) {
        IconButton(onClick = onStopClick, modifier = Modifier.testTag("trajectory.queryBox.stop")) {
          Icon(AllIconsKeys.Actions.Suspend, contentDescription = "Stop")
        }
      } else {
        // The send button follows the same canSubmit rule as the Enter key.
        IconButton(onClick = onSubmit, enabled = canSubmit, modifier = Modifier.testTag("trajectory.queryBox.send")) {
          Icon(AllIconsKeys.Actions.Execute, contentDescription = "Send")
        }
      }
    }
  }
}

/**
 * Lists the items with the one at selectedIndex highlighted, so an out-of-range index highlights
 * none. Each row reports a click through onSelect.
 */
@Composable
private fun CompletionPopup(contents: CompletionPopupContents, onSelect: (CompletionItem) -> Unit) {
  Column(
    Modifier.fillMaxWidth().heightIn(max = 220.dp).border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(6.dp)).padding(4.dp)
      .testTag("trajectory.queryBox.completionPopup"),
  ) {
    contents.items.forEachIndexed { index, item ->
      val selected = index == contents.selectedIndex
      Row(
        Modifier.fillMaxWidth()
          .background(if (selected) StudioBotComposeUi.Timeline.QueryBox.chipColor else JewelTheme.globalColors.panelBackground)
          .clickable { onSelect(item) }
          .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        Text(item.reference.shortName)
        // The detailed name shows only when it differs from the short one, such as a path beside
        // its file name.
        if (item.reference.detailedName != item.reference.shortName) InfoText(item.reference.detailedName, maxLines = 1)
      }
    }
  }
}

