package com.google.studiobot.ui.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.project.Project
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The query box: its text, @-references in it, image attachments and the completion popup. */
class QueryBoxState(
  val completionPopup: StateFlow<CompletionPopupContents?> = MutableStateFlow(null),
  val transferableTarget: QueryBoxTransferableTarget = QueryBoxTransferableTarget.NONE,
  val clipboardContents: () -> Transferable? = { null },
  val isWordCharacter: (Char) -> Boolean = Char::isLetterOrDigit,
  val showAttachmentTooLargeError: (Project, List<String>) -> Unit = { _, _ -> },
) {
  val textFieldState = TextFieldState()
  val inlineReferences = mutableStateListOf<InlineReference>()
  val imageAttachments = mutableStateListOf<ImageAttachment>()

  /** The offset just after the '@' that started completion, or null when not completing. */
  var completionStartIndex: Int? by mutableStateOf(null)
  var showDragAndDropUi: Boolean by mutableStateOf(false)

  /** A reference chip at [range] of the text, showing [text], for [referencedItem]. */
  data class InlineReference(val range: TextRange, val text: String, val referencedItem: QueryReference, val icon: com.android.studio.ml.bot.ui.compose.KnownIcon? = null)
}

/** The query box's content, saved as a conversation's draft. */
data class QueryBoxStateSnapshot(
  val text: String,
  val inlineReferences: List<QueryBoxState.InlineReference>,
  val imageAttachments: List<ImageAttachment>,
)

/** The completion popup's items and the selected one. */
data class CompletionPopupContents(val items: List<CompletionItem>, val selectedIndex: Int = 0) {
  val selected: CompletionItem?
    get() = items.getOrNull(selectedIndex)
}

/** One completion: a reference to put in the query. */
data class CompletionItem(val reference: QueryReference)
