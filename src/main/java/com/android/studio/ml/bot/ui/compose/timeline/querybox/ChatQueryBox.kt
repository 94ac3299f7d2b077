/*
 * Builds the chat query box from the timeline controller's query box state. One key handler,
 * attached to both the text field and the history popup, routes keys by priority. An open history
 * popup comes first, then @-completion, then history in an empty box, word expansion and Enter to
 * send. The completion list and attached images sit above the field, and the trailing content and
 * buttons sit below it. The field's latest text layout is kept for accepting completions and
 * drawing reference chips.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.TextAreaImageAttachments
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.HistoryPopup
import com.android.studio.ml.bot.ui.compose.timeline.drawReferenceChips
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The V1 chat's query box: the text with @-reference chips, the @-completion popup (Up/Down, Enter, Esc),
 * the query history (Up in an empty box), word expansion (Alt+/), the attached images, and Send.
 */
@Composable
fun ChatQueryBox(controller: ComposeTimelineControllerImpl, enabled: Boolean, modifier: Modifier = Modifier, trailing: @Composable () -> Unit = {}) {
  val queryBox = controller.queryBoxController
  val state = queryBox.queryBoxState
  val completion by queryBox.completionPopupController.contents.collectAsState()
  val images by controller.queryImages.collectAsState()
  val history = queryBox.historyPopupController as QueryBoxHistoryPopupController
  // This is replaced on every layout of the field. It is null until the first layout, and while it
  // is null, accepting a completion does nothing.
  var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
  val textFocus = remember { FocusRequester() }
  // Completion counts as active only when a start index is set and the popup has at least one
  // item. Null contents or an empty list mean not completing.
  val completing = state.completionStartIndex != null && !completion?.items.isNullOrEmpty()

  // Up in an empty box lists the queries sent before; in the history or the @-completion, Up/Down pick one and
  // Enter takes it. The history popup's list may take the focus, so it handles the same keys.
  fun onKey(event: KeyEvent): Boolean {
    // Only key presses are handled. Key-up events pass through, so each press acts once.
    if (event.type != KeyEventType.KeyDown) return false
    return when {
      // History keys are checked before completion keys. While the history popup shows, Up, Down,
      // Enter and Escape never reach the completion list or the send branch.
      history.isShowing && event.key == Key.DirectionUp -> true.also { history.onSelectionMovedUp() }
      history.isShowing && event.key == Key.DirectionDown -> true.also { history.onSelectionMovedDown() }
      history.isShowing && event.key == Key.Enter -> true.also { history.onSelect(history.selectedIndex) }
      history.isShowing && event.key == Key.Escape -> true.also { history.onDismiss() }
      completing && event.key == Key.DirectionUp -> true.also { queryBox.completionPopupController.onSelectionMovedUp() }
      completing && event.key == Key.DirectionDown -> true.also { queryBox.completionPopupController.onSelectionMovedDown() }
      // Tab accepts just as Enter does. Without a layout the key is still consumed, but nothing is
      // inserted.
      completing && (event.key == Key.Enter || event.key == Key.Tab) -> true.also { layout?.let { queryBox.onCompletionAccepted(it) } }
      completing && event.key == Key.Escape -> true.also { queryBox.resetCompletionState(true) }
      // This branch is reached only when neither popup takes the key. Up in a non-empty box falls
      // to the last branch and moves the cursor as usual.
      event.key == Key.DirectionUp && state.textFieldState.text.isEmpty() -> true.also {
        // The box takes the history as it is now (its own copy follows the settings a moment later).
        val sent = asHistoryEntries(controller.queryHistory.value)
        // The box's list is replaced as a whole, and only when the counts differ. With 3 entries
        // in the box and 4 sent queries, all 4 are copied in.
        if (sent.size != state.queryHistory.size) {
          state.queryHistory.clear()
          state.queryHistory.addAll(sent)
        }
        history.show()
      }
      // Alt+/ cycles the word expansion, and holding Shift as well passes true.
      event.key == Key.Slash && event.isAltPressed -> true.also { queryBox.cycleNextWordExpansion(event.isShiftPressed) }
      // Shift+Enter is not consumed, so the field inserts a newline. Plain Enter is always
      // consumed but sends only when enabled.
      event.key == Key.Enter && !event.isShiftPressed -> true.also { if (enabled) controller.submitQueryBox() }
      else -> false
    }
  }

  Column(modifier) {
    if (completing) {
      // This is non-null here, because completing is false whenever the contents are null.
      val contents = completion!!
      Column(Modifier.fillMaxWidth().border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(6.dp)).padding(4.dp).testTag("chat.timeline.content.queryBox.completionPopup")) {
        contents.items.forEachIndexed { index, item ->
          Row(
            Modifier.fillMaxWidth()
              .background(if (index == contents.selectedIndex) JewelTheme.globalColors.outlines.focused.copy(alpha = 0.25f) else JewelTheme.globalColors.panelBackground)
              .clickable {
                // A click selects the item and then accepts it with the current layout, as Enter
                // would.
                queryBox.completionPopupController.onItemSelected(item)
                layout?.let { queryBox.onCompletionAccepted(it) }
                // Typing goes on in the box after a click on the list.
                textFocus.requestFocus()
              }
              .padding(4.dp)
              .testTag("chat.timeline.content.queryBox.completionPopup.item.$index"),
          ) {
            Text(item.reference.shortName)
            Spacer(Modifier.width(8.dp))
            Text(item.reference.detailedName, color = JewelTheme.globalColors.text.info, maxLines = 1)
          }
        }
      }
    }
    TextAreaImageAttachments(images, onRemoveImageAttachment = { controller.removeImage(it) }, Modifier.padding(vertical = 4.dp))
    // The text gets the whole width; the usage, model picker and buttons go in a row below it.
    Box(Modifier.fillMaxWidth()) {
      // Modifier order: focus target, border, padding, then chips drawn from the layout over each
      // inline reference's range, then the test tag. Last comes the preview key handler, which
      // sees keys before the field does.
      BasicTextField(
        state = state.textFieldState,
        modifier =
          Modifier.fillMaxWidth()
            .focusRequester(textFocus)
            .border(1.dp, StudioBotComposeUi.Timeline.QueryBox.borderColor, RoundedCornerShape(6.dp))
            .padding(6.dp)
            .drawReferenceChips(layout, state.inlineReferences.map { it.range }, StudioBotComposeUi.Timeline.QueryBox.chipColor)
            .testTag("chat.timeline.content.queryBox")
            .onPreviewKeyEvent(::onKey),
        textStyle = TextStyle(color = JewelTheme.globalColors.text.normal, fontSize = JewelTheme.defaultTextStyle.fontSize),
        cursorBrush = SolidColor(JewelTheme.globalColors.text.normal),
        lineLimits = TextFieldLineLimits.MultiLine(maxHeightInLines = 8),
        onTextLayout = { result -> layout = result() },
      )
      if (history.isShowing) HistoryPopup(history, Modifier.onPreviewKeyEvent(::onKey))
    }
    Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      trailing()
      // The weighted spacer pushes the image and Send buttons to the right end, after the trailing
      // content.
      Spacer(Modifier.weight(1f))
      OutlinedButton(onClick = { chooseImage()?.let { controller.attachImage(it) } }, modifier = Modifier.testTag("chat.timeline.content.queryBox.attachImage")) {
        Text("Image…")
      }
      Spacer(Modifier.width(6.dp))
      // This is disabled whenever enabled is false, matching Enter, which then sends nothing.
      DefaultButton(onClick = { controller.submitQueryBox() }, enabled = enabled, modifier = Modifier.testTag("chat.timeline.content.sendButton")) {
        Text("Send")
      }
    }
  }
}

/** Asks the user for an image file to attach. */
private fun chooseImage(): java.nio.file.Path? {
  // Opens a modal Swing file chooser with no parent, filtered to png, jpg and jpeg names. A path
  // comes back only when the user approves; otherwise the result is null and nothing is attached.
  val chooser = javax.swing.JFileChooser()
  chooser.fileFilter = javax.swing.filechooser.FileNameExtensionFilter("Images", "png", "jpg", "jpeg")
  return if (chooser.showOpenDialog(null) == javax.swing.JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
}
