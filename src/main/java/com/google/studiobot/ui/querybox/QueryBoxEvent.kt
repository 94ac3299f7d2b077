/*
 * Defines the events the query box sends out: QueryBoxEvent for edits, references, attachments and
 * pastes, and CompletionPopupEvent for moving and choosing in the @-completion list.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import java.awt.datatransfer.Transferable

/** What the user does in the query box. */
sealed interface QueryBoxEvent {
  /**
   * QueryBox sends this only once a text layout exists, after an Enter or Tab keypress or a popup
   * click.
   */
  data class AcceptCompletion(val textLayoutResult: TextLayoutResult) : QueryBoxEvent

  data class InsertQuery(val text: String) : QueryBoxEvent

  data class NavigateToReference(val reference: QueryReference) : QueryBoxEvent

  data class PasteTransferable(val transferable: Transferable) : QueryBoxEvent

  data object ResetCompletionState : QueryBoxEvent

  /**
   * Comes from a chip's remove action and names the chip itself, with its range and text.
   */
  data class RemoveInlineReference(val reference: QueryBoxState.InlineReference) : QueryBoxEvent

  data object Attach : QueryBoxEvent

  data class RemoveImageAttachment(val id: String) : QueryBoxEvent

  data class SelectTextRange(val selection: TextRange) : QueryBoxEvent

  data class AddReference(val reference: QueryReference) : QueryBoxEvent
}

/** What the user does in the @-completion popup. */
sealed interface CompletionPopupEvent {
  data object MoveSelectionDown : CompletionPopupEvent

  data object MoveSelectionUp : CompletionPopupEvent

  data object Reset : CompletionPopupEvent

  /**
   * QueryBox follows a popup click with AcceptCompletion, so the selection is set before it is
   * accepted.
   */
  data class SelectItem(val item: CompletionItem) : CompletionPopupEvent
}
