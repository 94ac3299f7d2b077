/*
 * Renders one editable action prompt row of a journey list and turns its keyboard, pointer and
 * focus events into edits on a shared listener. JourneyActionPrompt takes the model and listener
 * from JourneyActionPromptsState and builds one modifier chain for drag reordering, focus
 * tracking, hover, taps and key handling. It passes that chain to JourneyActionPromptCard, which
 * reports its text layout back into a remembered state. The cursor helpers and
 * ColumnIndexFocusHandler read that layout to decide whether the caret sits on the first or last
 * visual line, and which column to carry into a neighbouring prompt. Structural edits go through
 * the listener, followed by a callback naming the row index that should take focus next.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

import com.android.studio.ml.journeys.JourneyActionPrompt
import com.android.studio.ml.journeys.JourneyMenuItemData
import com.android.studio.ml.journeys.TestResult
import com.android.studio.ml.journeys.TestStatus
import com.android.studio.ml.journeys.view.composableutils.TextLayoutResultProvider
import com.android.studio.ml.journeys.view.composableutils.getColumnIndexForOffset
import com.android.studio.ml.journeys.view.composableutils.getMaxColumnIndexAtLine
import com.android.studio.ml.journeys.view.composableutils.isCaretOnLine
import com.android.studio.ml.journeys.view.composableutils.onLazyListItemDraggable
import com.android.studio.ml.journeys.view.composableutils.setCaretAtLineColumn
import com.android.tools.idea.log.LoggerWithFixedInfo
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace

import icons.StudioIconsCompose

import kotlinx.coroutines.flow.collectLatest

@Composable
fun JourneyActionPrompt(
  modifier: Modifier = Modifier,
  actionPromptsState: JourneyActionPromptsState,
  lazyListState: LazyListState,
  itemIndex: Int,
  item: JourneyActionPrompt,
  actionPromptFocus: ActionPromptFocus,
  onGotoNextPrompt: (columnIndex: Int) -> Unit,
  onGotoPreviousPrompt: (columnIndex: Int) -> Unit,
  onTextChanged: (TextFieldState) -> Unit,
  onActionPromptIndexFocusChange: (actionPromptIndex: Int) -> Unit,
  onVerticalDividerOffsetMeasured: (Dp) -> Unit
) {
  // The prefix carries the row index, so trace and debug output from different rows can be told
  // apart.
  val logger = Logger.getInstance("JourneyActionPrompt")
                 .withPrefix(mapOf("actionPromptIndex" to itemIndex.toString()))
  val model = actionPromptsState.model
  val listener = actionPromptsState.listener
  // With a single row, both isLastItem and isFirstItem are true, so arrow navigation and backspace
  // or delete merging are all off.
  val isLastItem = (itemIndex == model.actionValueList.size - 1)
  val isFirstItem = (itemIndex == 0)

  val focusRequester = remember { FocusRequester() }
  var hasFocus: Boolean by remember { mutableStateOf(false) }
  // Stays null until the card's first layout callback arrives. Until then both cursor helpers
  // return false and the arrows act only inside this field.
  val actionPromptTextLayoutResultProvider = remember {
    mutableStateOf<TextLayoutResultProvider?>(value = null)
  }

  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()

  val textState: TextFieldState = item.textState
  // Rows with no recorded result fall back to NONE status with no artifacts.
  val testResult = model.testResults.value.getOrDefault(
    itemIndex, TestResult(TestStatus.NONE, emptyList())
  )

  // Delete is blocked only when this is the sole row and it is empty. For example, one row holding
  // "tap" can be deleted, while one empty row cannot.
  val isDeleteEnabled = model.actionValueList.size > 1 || textState.text.isNotEmpty()
  // The list size is part of the key because the Move Row Down enabled flag is computed from it
  // inside createContextMenuItems and would otherwise go stale.
  val contextMenuItems = remember(actionPromptsState, itemIndex, textState, model.actionValueList.size, onActionPromptIndexFocusChange, isDeleteEnabled) {
    createContextMenuItems(actionPromptsState, itemIndex, textState, onActionPromptIndexFocusChange, isDeleteEnabled)
  }

  // snapshotFlow emits the current text on start and then each time the text changes, so
  // onTextChanged also runs once when the effect launches.
  LaunchedEffect(textState) {
    snapshotFlow { textState.text.toString() }
      .collectLatest {
        onTextChanged(textState)
      }
  }

  // Called on every composition, but it only acts when actionPromptFocus names this row.
  ColumnIndexFocusHandler(
    actionPromptFocus = actionPromptFocus,
    actionPromptIndex = itemIndex,
    textLayoutResultProvider = actionPromptTextLayoutResultProvider,
    textState = textState,
    focusRequester = focusRequester
  )

  // Dragged rows are keyed by their TextFieldState. On a move, the model is reordered first and
  // then focus follows the row to its new index.
  val reorderableModifier = modifier
    .onLazyListItemDraggable(
      lazyListState = lazyListState,
      itemIndex = itemIndex,
      key = textState,
      numItems = model.actionValueList.size,
      onMove = { from, to ->
        listener.moveAction(textState, to)
        onActionPromptIndexFocusChange(to)
      }
    )
    .onFocusChanged {
      logger.trace { "onFocusChanged: $it" }
      // The key handler below reads hasFocus, so key events reaching an unfocused row pass through
      // untouched.
      hasFocus = it.hasFocus
      listener.onPromptFocusChanged(itemIndex, hasFocus)
      if (hasFocus) {
        listener.onPromptSelected(itemIndex)
      } else {
        // The model is written only when focus leaves and the text differs from item.textSnapshot,
        // so focusing and leaving without an edit causes no write.
        if (item.textSnapshot != textState.text) {
          listener.actionValueUpdatedWriteToModel(textState)
        }
      }
    }
      .hoverable(
        interactionSource = interactionSource
      )
      .pointerInput(Unit) {
        // A tap anywhere on the row, not only on the text, moves focus into this prompt's field.
        detectTapGestures(
          onTap = { focusRequester.requestFocus() }
        )
      }
      .onPreviewKeyEvent { event ->
        if (!hasFocus || event.type != KeyEventType.KeyDown) {
          // Returning false lets the event continue to the text field, so only key-down events on
          // a focused row are intercepted.
          return@onPreviewKeyEvent false
        }
        when {
          // The helper returns false unless the caret is on the last visual line, so Down inside
          // multi-line text still moves the caret normally.
          actionPromptsState.directionDownKey.isKeyDown(event) -> {
            onCursorKeyDown(textState, actionPromptTextLayoutResultProvider, isLastItem, onGotoNextPrompt)
          }

          actionPromptsState.directionUpKey.isKeyDown(event) -> {
            onCursorKeyUp(textState, actionPromptTextLayoutResultProvider, isFirstItem, onGotoPreviousPrompt)
          }

          actionPromptsState.backspaceKey.isKeyDown(event) -> {
            val isCursorAtStartOfText =
              textState.selection.end == textState.selection.start &&
                textState.selection.start == 0
            // Backspace merges only when the caret is collapsed at offset 0 on a row that is not
            // the first. Any selection or any other position keeps ordinary deletion.
            if (isFirstItem || !isCursorAtStartOfText) {
              false
            }
            else {
              // Focus moves to itemIndex - 1 because this row's text now lives in the previous
              // row.
              listener.mergeActionWithPrevious(textState)
              onActionPromptIndexFocusChange(itemIndex - 1)
              true
            }
          }

          actionPromptsState.deleteKey.isKeyDown(event) -> {
            val isCursorAtEndOfText =
              textState.selection.end == textState.selection.start &&
                textState.selection.end == textState.text.length
            // Delete pulls the next row into this one only when the caret is collapsed at the very
            // end. Focus stays on this index.
            if (isLastItem || !isCursorAtEndOfText) {
              false
            }
            else {
              listener.mergeActionWithNext(textState)
              true
            }
          }

          actionPromptsState.enterKey.isKeyDown(event) -> {
            // Only selection.start is consulted, and an empty text matches the 0 branch first, so
            // Enter on an empty row inserts a blank row above it.
            when (textState.selection.start) {
              0 -> {
                //   Insert blank line above:
                listener.addNewActionAt(itemIndex)
                // Inserting at itemIndex shifts this row down. For example, with the caret at 0 in
                // row 2, the blank row becomes row 2 and focus goes to row 3, which still holds
                // the original text.
                onActionPromptIndexFocusChange(itemIndex + 1)
              }
              textState.text.length -> {
                //   Insert blank line below:
                listener.addNewActionAt(itemIndex + 1)
                onActionPromptIndexFocusChange(itemIndex + 1)
              }
              else -> {
                // Split into two lines at cursor position:
                val textBeforeCursor =
                  textState.text.subSequence(0, textState.selection.start).toString()
                val textAfterCursor =
                  textState.text.subSequence(
                    textState.selection.start,
                    textState.text.length,
                  ).toString()
                listener.splitAction(textState, textBeforeCursor, textAfterCursor)
                onActionPromptIndexFocusChange(itemIndex + 1)
              }
            }
            // Enter is always consumed, so the text field never receives it as a newline.
            true
          }

          else -> {
            // Any other key is matched against the context menu shortcuts. A matching but disabled
            // item falls through to the field. The Insert Row shortcut shares enterKey, which the
            // branch above already catches.
            val keyEvent =
              contextMenuItems.firstOrNull { it.shortcut?.isKeyDown(event) == true }
            if (keyEvent == null || !keyEvent.enabled) {
              false
            }
            else {
              keyEvent.onClick()
              true
            }
          }
        }
      }

    // The trailing lambda receives the card's text layout provider and stores it for the cursor
    // helpers and ColumnIndexFocusHandler.
    JourneyActionPromptCard(
        reorderableModifier,
        actionPromptsState.journeyEditorStyling,
        textState,
        testResult.testStatus,
        itemIndex,
        model.actionValueList.size,
        false,
        testResult.artifacts,
        focusRequester,
        isHovered,
        hasFocus,
        true,
        contextMenuItems,
        onVerticalDividerOffsetMeasured
    ) {
        logger.trace {
            "Text layout result changed for item $itemIndex " +
                    "(textLayoutResultProvider=$it)"
        }
        actionPromptTextLayoutResultProvider.value = it
    }
}

/**
 * Moves focus to the next prompt only when a next row exists, the layout is known and the caret is
 * on the last visual line. It passes the caret's column on that line so the next prompt can place
 * its caret at a matching position. Returning false leaves Down to the text field.
 */
@Suppress("KotlinConstantConditions")
private fun onCursorKeyDown(
  textState: TextFieldState,
  actionPromptTextLayoutResultProvider: MutableState<TextLayoutResultProvider?>,
  isLastItem: Boolean,
  onGotoNextPrompt: (columnIndex: Int) -> Unit,
): Boolean {
  if (isLastItem) {
    return false
  }

  val textLayoutResult = actionPromptTextLayoutResultProvider.value?.textLayoutResult ?: return false

  val isCursorOnLastLine =
    textLayoutResult.isCaretOnLine(textState.selection, textLayoutResult.lineCount - 1)
  if (!isCursorOnLastLine) {
    return false
  }

  val columnOffset =
    textLayoutResult.getColumnIndexForOffset(
      textLayoutResult.lineCount - 1,
      textState.selection.start
    )

  onGotoNextPrompt(columnOffset)
  return true // event handled
}

@Suppress("KotlinConstantConditions")
private fun onCursorKeyUp(
  textState: TextFieldState,
  actionPromptTextLayoutResultProvider: MutableState<TextLayoutResultProvider?>,
  isFirstItem: Boolean,
  onGotoPreviousPrompt: (columnIndex: Int) -> Unit
): Boolean {
  if (isFirstItem) {
    return false
  }

  val textLayoutResult = actionPromptTextLayoutResultProvider.value?.textLayoutResult ?: return false
  val isCursorOnFirstLine = textLayoutResult.isCaretOnLine(textState.selection, 0)
  if (!isCursorOnFirstLine) {
    return false
  }
  val columnOffset =
    textLayoutResult.getColumnIndexForOffset(0, textState.selection.start)

  onGotoPreviousPrompt(columnOffset)
  return true
}

/**
 * Applies a pending focus request for this row by placing the caret at the requested column on the
 * first or last visual line and then requesting focus. A negative desiredColumnIndex, or a layout
 * not yet measured, skips caret placement, but focus is still requested.
 */
@Composable
private fun ColumnIndexFocusHandler(
  actionPromptFocus: ActionPromptFocus,
  actionPromptIndex: Int,
  textLayoutResultProvider: MutableState<TextLayoutResultProvider?>,
  textState: TextFieldState,
  focusRequester: FocusRequester
) {
  val columnOffsetState = actionPromptFocus
  if (actionPromptIndex == columnOffsetState.actionPromptIndex) {
    val logger = Logger.getInstance("ColumnIndexFocusHandler")
                   .withPrefix(mapOf("actionPromptIndex" to actionPromptIndex.toString()))
    // Because the effect sits inside the index check, it leaves composition when another row
    // becomes the target and starts again when this row is targeted anew. A change of column alone
    // while this row stays targeted does not rerun it.
    LaunchedEffect(actionPromptIndex) {
      if (columnOffsetState.desiredColumnIndex >= 0) {
        textLayoutResultProvider.value?.textLayoutResult?.let { textLayoutResult ->

          var line = 0
          var column = 0
          when (columnOffsetState.desiredColumnOffsetOrigin) {
            ActionPromptFocus.Origin.FromFirstLine -> {
              line = 0 // First
              // Wanted columns past the line's end are clamped. For example, a desired column of
              // 12 on a first line whose maximum column is 7 puts the caret at column 7.
              column = actionPromptFocus.desiredColumnIndex.coerceAtMost(
                textLayoutResult.getMaxColumnIndexAtLine(line)
              )
            }
            ActionPromptFocus.Origin.FromLastLine -> {
              // FromLastLine targets lineCount - 1, so in multi-line text the caret lands on the
              // bottom visual line.
              line = textLayoutResult.lineCount - 1
              column = actionPromptFocus.desiredColumnIndex.coerceAtMost(
                textLayoutResult.getMaxColumnIndexAtLine(line)
              )
            }
          }
          logger.debug {
            "Setting caret position of action prompt index=$actionPromptIndex " +
            "to (line=$line, column=$column)" +
            " (textState=$textState)"
          }
          textState.setCaretAtLineColumn(textLayoutResult, line, column)
        }
      }
      focusRequester.requestFocus()
    }
  }
}

/**
 * Wraps the logger so that every message carries the given key-value pairs, such as the row index.
 */
fun Logger.withPrefix(information: Map<String, String>): Logger =
  LoggerWithFixedInfo(this, information)

/**
 * Builds four menu items whose shortcuts are also dispatched by the key handler. Move Row Up is
 * disabled on row 0 and Move Row Down on the last row. Delete Row shifts focus to the previous
 * index when removing the bottom row, and adds a blank row at 0 if the list becomes empty, so the
 * editor never shows zero rows.
 */
private fun createContextMenuItems(
  journeyActionPromptsState: JourneyActionPromptsState,
  itemIndex: Int,
  textState: TextFieldState,
  onActionPromptIndexFocusChange: (actionPromptIndex: Int) -> Unit,
  isDeleteEnabled: Boolean,
) =
  listOf(
    JourneyMenuItemData(
      icon = StudioIconsCompose.Common.add,
      label = "Insert Row",
      shortcut = journeyActionPromptsState.enterKey,
      onClick = {
        journeyActionPromptsState.listener.addNewActionAt(itemIndex + 1)
        onActionPromptIndexFocusChange(itemIndex + 1)
      },
      enabled = true
    ),
    JourneyMenuItemData(
      icon = StudioIconsCompose.LayoutEditor.Toolbar.arrowUp,
      label = "Move Row Up",
      shortcut = journeyActionPromptsState.moveLineUpKey,
      onClick = {
        journeyActionPromptsState.listener.moveAction(textState, itemIndex - 1)
        onActionPromptIndexFocusChange(itemIndex - 1)
      },
      enabled = (itemIndex > 0)
    ),
    JourneyMenuItemData(
      icon = StudioIconsCompose.LayoutEditor.Toolbar.arrowDown,
      label = "Move Row Down",
      shortcut = journeyActionPromptsState.moveLineDownKey,
      onClick = {
        journeyActionPromptsState.listener.moveAction(textState, itemIndex + 1)
        onActionPromptIndexFocusChange(itemIndex + 1)
      },
      enabled = (itemIndex < journeyActionPromptsState.model.actionValueList.size - 1),
      showDividerBefore = true
    ),
    JourneyMenuItemData(
      icon = StudioIconsCompose.Common.delete,
      label = "Delete Row",
      shortcut = journeyActionPromptsState.shiftDeleteKey,
      onClick = {
        // If we are at bottom of list:
        if (itemIndex == journeyActionPromptsState.model.actionValueList.size - 1) {
          // Move focus to the previous row, since this one is removed:
          onActionPromptIndexFocusChange(itemIndex - 1)
        }
        journeyActionPromptsState.listener.removeAction(textState)
        if (journeyActionPromptsState.model.actionValueList.isEmpty()) {
          // Add back as blank placeholder
          journeyActionPromptsState.listener.addNewActionAt(0)
        }
      },
      enabled = isDeleteEnabled
    )
  )
