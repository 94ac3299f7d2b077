/*
 * Drives a chat query box: it edits the Compose text field state, keeps the list of inline
 * @-references in step with the text, runs an @-completion session, manages image attachments and
 * files picked in a chooser, and saves or restores a draft for each conversation. The init block
 * starts two coroutines on edtDispatcher. One reacts to every text or selection change by
 * re-syncing references, then completion state, then selection. The other watches the conversation
 * id, saving the outgoing box and restoring the incoming draft. References are kept sorted by
 * range start and are re-located by searching for their text from right to left. Edits made inside
 * these handlers change the text again, so the snapshot collector runs once more on their result.
 */
package com.google.studiobot.controller.querybox

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.controller.ConversationDraftService
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.querybox.CompletionPopupEvent
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryBoxEvent
import com.google.studiobot.ui.querybox.QueryBoxState
import com.google.studiobot.ui.querybox.QueryBoxState.InlineReference
import com.google.studiobot.ui.querybox.QueryBoxStateSnapshot
import com.google.studiobot.ui.querybox.QueryReference
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.SlowOperations
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.InvalidPathException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.scan

@StabilityInferred(parameters = 0)
class QueryBoxControllerImpl(
  val project: Project,
  val scope: CoroutineScope,
  val activeConversationId: Flow<String>,
  activeTrajectory: StateFlow<Trajectory?>? = null,
  val edtDispatcher: CoroutineContext,
  val defaultDispatcher: CoroutineDispatcher,
) : QueryBoxController {
  private val logger = Logger.getInstance(QueryBoxControllerImpl::class.java)

  /**
   * Built with every ReferenceLookupProvider. Its contents are handed to queryBoxState below, so
   * the popup shows whatever this controller's prefix updates produce.
   */
  override val completionPopupController: CompletionPopupController =
    CompletionPopupController.create(
      scope = scope,
      lookupProviders = ReferenceLookupProvider.all(),
      project = project,
      activeTrajectoryFlow = activeTrajectory,
      defaultDispatcher = defaultDispatcher,
    )

  /**
   * The clipboard is read through a lambda on each use, not captured once. Word characters are
   * letters and digits only. Oversized pasted images report through the same dialog that
   * attachFile uses.
   */
  override val queryBoxState =
    QueryBoxState(
      completionPopup = completionPopupController.contents,
      transferableTarget =
        QueryBoxTransferableTargetImpl(project, this, scope, edtDispatcher, defaultDispatcher),
      clipboardContents = { CopyPasteManager.getInstance().contents },
      isWordCharacter = Char::isLetterOrDigit,
      showAttachmentTooLargeError = ::showAttachmentTooLargeError,
    )

  /**
   * The selection as it was when setSelection was last entered. It is overwritten on every call,
   * including the no-op call at the end of each text/selection change. validateSelection reads it
   * to tell which way the caret moved.
   */
  private var previousSelection: TextRange? = null

  init {
    scope.launch(edtDispatcher) {
      // Emits a pair whenever either text or selection changes. The values are ignored and fresh
      // state is read instead. Order matters: references are re-synced before completion state is
      // computed. The final setSelection with the current selection makes no edit; it only records
      // previousSelection for the next change.
      snapshotFlow { queryBoxState.textFieldState.text to queryBoxState.textFieldState.selection }
        .collectLatest { (_, _) ->
          updateReferences()
          updateCompletionState()
          setSelection(queryBoxState.textFieldState.selection)
        }
    }

    scope.launch(edtDispatcher) {
      val draftService = ConversationDraftService.getInstance(project)

      // scan starts from (null, null) and pairs each id with the one before it. For ids "a" then
      // "b" it emits (null,null), (null,"a"), ("a","b"), so only the last pair saves a draft for
      // "a".
      activeConversationId
        .scan<String, Pair<String?, String?>>(null to null) { (_, oldId), newId -> oldId to newId }
        .flatMapLatest { (oldId, newId) ->
          if (oldId != null && oldId != newId) {
            // Captures the box before the new conversation's draft replaces it. A box with only
            // whitespace text, no images and no references counts as empty, and its stored draft
            // is deleted rather than saved.
            val state = queryBoxSnapshot()
            val hasRichState =
              state.text.isNotBlank() ||
                state.imageAttachments.isNotEmpty() ||
                state.inlineReferences.isNotEmpty()
            if (hasRichState) {
              draftService.saveDraft(oldId, state)
            } else {
              draftService.removeDraft(oldId)
            }
          }

          if (newId != null && newId != oldId) {
            // A missing draft flow becomes an empty flow. flatMapLatest drops the previous
            // conversation's restore flow as soon as the id changes again.
            draftService.restoreSnapshotFlow(newId) ?: emptyFlow()
          } else {
            emptyFlow()
          }
        }
        .collectLatest { snapshot -> snapshot?.let { restoreSnapshot(it) } }
    }
  }

  @RequiresEdt
  override fun setQuery(text: String) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("setQuery($text)")
    // Replaces the whole text. Inline references are not touched here; the snapshot collector
    // re-syncs them after the edit.
    queryBoxState.textFieldState.edit { replace(0, length, text) }
  }

  @RequiresEdt
  override fun insertQuery(text: String) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("insertQuery($text)")
    queryBoxState.textFieldState.edit {
      // Replaces the current selection, or inserts at a collapsed caret, and puts the caret after
      // the new text. Example: "abc" with selection 1..2, inserting "XY", gives "aXYc" with the
      // caret at 3.
      val insertionPoint = selection.min
      val insertionEnd = selection.max
      replace(insertionPoint, insertionEnd, text)
      selection = TextRange(insertionPoint + text.length, insertionPoint + text.length)
    }
  }

  @RequiresEdt
  override fun setSelection(selection: TextRange) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("setSelection($selection)")
    // previousSelection is recorded before the comparison, so it is updated even when no edit
    // follows.
    previousSelection = queryBoxState.textFieldState.selection
    if (selection != previousSelection) {
      queryBoxState.textFieldState.edit { this.selection = selection }
    }
  }

  @RequiresEdt
  override fun setInlineReferences(references: List<InlineReference>) {
    // Swaps the list wholesale without checking it against the text. Ranges are corrected on the
    // next updateReferences.
    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(references)
  }

  @RequiresEdt
  override fun onCompletionAccepted(textLayoutResult: TextLayoutResult) {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      logger.info("onCompletionAccepted()")
    }

    // Silently does nothing unless the popup has a selected item and a completion session is open.
    // completionStartIndex is the index just after the '@' that opened the session.
    val completion = completionPopupController.selectedCompletion ?: return
    val referencePoint = queryBoxState.completionStartIndex ?: return
    // The session is closed first, and references are re-synced against the current text before
    // new text is built from it.
    resetCompletionState()
    updateReferences()

    // Prompt-library items insert their prompt string with no '@' and create no inline reference.
    // Every other category inserts "@" plus the short name and becomes a reference.
    val isPromptText = completion.reference.category == QueryReference.Category.PROMPT_LIBRARY
    val originalSelectionEnd = queryBoxState.textFieldState.selection.end
    val completionString = if (isPromptText) completion.reference.promptString
    else completion.reference.shortName
    // referencePoint - 1 is the '@' itself. If it sits at the start of a layout line,
    // addCompletion adds no leading space.
    val completionLine = textLayoutResult.getLineForOffset(referencePoint - 1)
    val isCompletionStartAtStartOfLine =
      textLayoutResult.getLineStart(completionLine) == referencePoint - 1

    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("Adding completion...")

    // Replaces everything from the '@' up to the caret, so the typed prefix is overwritten.
    // Example: "see @Ma" with the caret at 7 and referencePoint 5 gives addCompletion(text, 4, 7,
    // "Main.kt", false, true). The result is "see @Main.kt ", with range 4..12 and cursor 13.
    val (newTextFieldContents, newReferenceRange, newCursorIndex) =
      addCompletion(
        queryBoxState.textFieldState.text.toString(),
        referencePoint - 1,
        startIndex = originalSelectionEnd,
        completionString,
        isCompletionStartAtStartOfLine,
        !isPromptText,
      )

    // setQuery replaces all text, then the caret is placed explicitly after the inserted trailing
    // space.
    setQuery(newTextFieldContents)
    setSelection(TextRange(newCursorIndex, newCursorIndex))

    if (!isPromptText) {
      val newReference =
        InlineReference(
          newReferenceRange,
          text = newTextFieldContents.substring(newReferenceRange.start, newReferenceRange.end),
          completion.reference,
        )

      if (ApplicationManager.getApplication().isUnitTestMode) logger.info("Adding new references...")
      // The new reference is merged and re-validated first. Only then can duplicate short names be
      // detected and rewritten to path suffixes.
      updateReferences(newReference)
      makeReferencesUnique()
    }
  }

  @RequiresEdt
  override fun resetTextField() {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("resetTextField()")
    // Text is cleared before the references, so no stale reference range points past the end of
    // the empty text.
    setQuery("")
    setSelection(TextRange(0, 0))
    setInlineReferences(listOf())
  }

  @RequiresEdt
  override fun restoreSnapshot(snapshot: QueryBoxStateSnapshot) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("restoreSnapshot()")
    setQuery(snapshot.text)
    // The caret goes to the end of the restored text, not to any saved position.
    setSelection(TextRange(snapshot.text.length, snapshot.text.length))
    setInlineReferences(snapshot.inlineReferences)

    // Attachments are replaced wholesale, so images from the previous conversation do not carry
    // over.
    queryBoxState.imageAttachments.clear()
    queryBoxState.imageAttachments.addAll(snapshot.imageAttachments)
  }

  override fun resetCompletionState() {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("resetCompletionState()")
    // A null start index ends the completion session. updateCompletionState only reopens one when
    // an '@' is typed.
    queryBoxState.completionStartIndex = null
    completionPopupController.reset()
  }

  @RequiresEdt
  override fun handleTransferable(transferable: Transferable): Boolean {
    // Returns whether the transferable target accepted the paste.
    return queryBoxState.transferableTarget.onPaste(transferable)
  }

  @RequiresEdt
  override fun removeInlineReference(reference: InlineReference) {
    // Only the text is removed here. The list entry goes when the snapshot collector runs
    // updateReferences and can no longer find its text.
    queryBoxState.textFieldState.edit { replace(reference.range.start, reference.range.end, "") }
  }

  override fun addReference(reference: QueryReference) {
    val query = queryBoxState.textFieldState.text.toString()
    // Inserts at the caret end without replacing anything, since referenceStart equals startIndex.
    // Example: "fix " with the caret at 4 and short name "A.kt" gives "fix @A.kt ", with range
    // 4..9 and cursor 10. Unlike onCompletionAccepted, no uniquifying of short names follows.
    val cursorPosition = queryBoxState.textFieldState.selection.end

    val (newTextFieldContents, newReferenceRange, newCursorIndex) =
      addCompletion(
        query,
        referenceStart = cursorPosition,
        cursorPosition,
        reference.shortName,
        isCompletionStartAtStartOfLine = cursorPosition == 0 || query[cursorPosition - 1] == '\n',
      )

    setQuery(newTextFieldContents)
    setSelection(TextRange(newCursorIndex, newCursorIndex))

    val newReference =
      InlineReference(
        newReferenceRange,
        text = newTextFieldContents.substring(newReferenceRange.start, newReferenceRange.end),
        reference,
      )

    updateReferences(newReference)
  }

  override fun addImageAttachment(attachment: ImageAttachment) {
    // An attachment whose id is already present is ignored, so attaching the same image twice adds
    // it once.
    if (queryBoxState.imageAttachments.none { it.id == attachment.id }) {
      queryBoxState.imageAttachments.add(attachment)
    }
  }

  override fun removeImageAttachment(id: String) {
    // Removes every attachment with this id; nothing happens if none match.
    queryBoxState.imageAttachments.removeAll { it.id == id }
  }

  @RequiresEdt
  override fun handleQueryBoxEvent(event: QueryBoxEvent) {
    when (event) {
      is QueryBoxEvent.AcceptCompletion -> onCompletionAccepted(event.textLayoutResult)

      is QueryBoxEvent.InsertQuery -> insertQuery(event.text)

      is QueryBoxEvent.NavigateToReference -> event.reference.navigate(project)

      is QueryBoxEvent.PasteTransferable -> {
        // The accepted/rejected result of the paste is not used here.
        handleTransferable(event.transferable)
      }

      QueryBoxEvent.ResetCompletionState -> resetCompletionState()

      is QueryBoxEvent.RemoveInlineReference -> removeInlineReference(event.reference)

      QueryBoxEvent.Attach -> attachFile()

      is QueryBoxEvent.RemoveImageAttachment -> {
        removeImageAttachment(event.id)
      }

      is QueryBoxEvent.SelectTextRange -> setSelection(event.selection)
      is QueryBoxEvent.AddReference -> addReference(event.reference)
    }
  }

  @RequiresEdt
  override fun handleCompletionPopupEvent(event: CompletionPopupEvent) {
    when (event) {
      // Popup navigation and selection are handled entirely by completionPopupController. Reset
      // clears only the popup, not completionStartIndex.
      CompletionPopupEvent.MoveSelectionDown -> completionPopupController.onSelectionMovedDown()

      CompletionPopupEvent.MoveSelectionUp -> completionPopupController.onSelectionMovedUp()

      CompletionPopupEvent.Reset -> completionPopupController.reset()

      is CompletionPopupEvent.SelectItem -> completionPopupController.onItemSelected(event.item)
    }
  }

  /**
   * Runs on the EDT because the chooser is a modal dialog. Each call starts its own coroutine in
   * scope.
   */
  private fun attachFile() =
    scope.launch(edtDispatcher) {
      val selectedFiles: Array<VirtualFile> =
        try {
          // The descriptor allows files and folders with multiple selection. The SlowOperations
          // section lets the chooser do slow work from this action without tripping the
          // slow-operation check.
          SlowOperations.startSection(SlowOperations.ACTION_PERFORM).use {
            FileChooser.chooseFiles(
              FileChooserDescriptor(true, true, false, false, false, true),
              project,
              null,
            )
          }
        } catch (e: InvalidPathException) {
          // A path the chooser cannot represent aborts the whole attach. Windows users get a fixed
          // hint; other platforms see the exception message, or a generic one when it is null.
          logger.warn("Could not choose files", e)
          Messages.showErrorDialog(
            if (SystemInfo.isWindows) {
              "Please try selecting files outside of the Gallery, or individually."
            } else {
              e.message ?: "Error selecting files"
            },
            "Unable to Attach Files",
          )
          return@launch
        }

      val tooLargeFiles = mutableListOf<VirtualFile>()
      val unsupportedFiles = mutableListOf<VirtualFile>()
      // Each file is checked first as a supported image, then as text or directory; anything else
      // is unsupported. An image that is too large is recorded through the callback and yields no
      // attachment.
      selectedFiles.forEach { file ->
        if (QueryBoxFileHelper.isSupportedImage(project, file)) {
          val attachment =
            QueryBoxFileHelper.toImageAttachmentOrNull(project, file) { tooLargeFiles.add(file) }
          if (attachment != null) {
            addImageAttachment(attachment)
          }
        } else if (QueryBoxFileHelper.isSupportedTextOrDirectory(file)) {
          addReference(QueryBoxFileHelper.toFileReference(project, file))
        } else {
          unsupportedFiles.add(file)
        }
      }

      // Errors are collected and shown once per batch, after every file has been processed.
      if (tooLargeFiles.isNotEmpty()) {
        showAttachmentTooLargeError(project, tooLargeFiles.map { it.name })
      }

      if (unsupportedFiles.isNotEmpty()) {
        showUnsupportedFilesError(project, unsupportedFiles.map { it.name })
      }
    }

  private fun showUnsupportedFilesError(project: Project, fileNames: List<String>) {
    // File names are listed one per line in the dialog body.
    Messages.showErrorDialog(
      project,
      V2Bundle.message(
        "sml.studiobot.v2.trajectory.queryBox.unsupportedAttachment.dialog.description",
        fileNames.joinToString("\n"),
      ),
      V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.unsupportedAttachment.dialog.title"),
    )
  }

  /**
   * Merges an optional new reference and sorts by start. It then removes references whose last
   * character was deleted, which can edit the text, before re-locating ranges against the final
   * text and moving the selection out of any reference. Reversing that order would compute ranges
   * against text that is about to change.
   */
  private fun updateReferences(newReference: InlineReference? = null) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("updateReferences()")

    val updatedReferences =
      (queryBoxState.inlineReferences + listOfNotNull(newReference)).sortedBy { it.range.start }

    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(updatedReferences)
    removeDeletedReferences()
    validateCurrentReferences()
    validateSelection()
  }

  private fun validateCurrentReferences() {
    // Walks references from last to first. Each is searched only in the text before the previous
    // match, so repeated texts map to distinct occurrences. Example: "@A @A" with two "@A"
    // references gives the later one index 3, then the earlier one index 0. A reference that is
    // not found is dropped.
    var currentMaxOffset = queryBoxState.textFieldState.text.length
    // Calculates the reference ranges based on the current text and find the remaining references.
    val newReferences = mutableListOf<InlineReference>()
    val queryBoxText = queryBoxState.textFieldState.text.toString()
    for (reference in queryBoxState.inlineReferences.reversed()) {
      val indexOfReference =
        queryBoxText.substring(0, currentMaxOffset).lastIndexOf(reference.text)
      if (indexOfReference != -1) {
        newReferences.add(
          InlineReference(
            TextRange(indexOfReference, indexOfReference + reference.text.length),
            reference.text,
            reference.referencedItem,
          )
        )
        currentMaxOffset = indexOfReference
      }
    }

    if (ApplicationManager.getApplication().isUnitTestMode)
      logger.info("New references: " + newReferences.joinToString(",") { it.text })

    // WARNING: Do *not* change this to 'new reference.text' because the text may be uniquified
    val removedReferences =
      queryBoxState.inlineReferences.filter { reference ->
        newReferences.none { newReference ->
          reference.referencedItem == newReference.referencedItem
        }
      }

    for (removedReference in removedReferences) {
      if (ApplicationManager.getApplication().isUnitTestMode)
        logger.info("Deleting reference: ${removedReference.text}")
    }

    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(newReferences.sortedBy { it.range.start })
  }

  private fun removeDeletedReferences() {
    // Changes the text and caret only when a partly deleted reference was found, so an unchanged
    // query causes no extra edit.
    val query = queryBoxState.textFieldState.text.toString()
    val (newQuery, newCaretPosition) =
      removeDeletedReferences(
        query,
        queryBoxState.inlineReferences,
        queryBoxState.textFieldState.selection.end,
      )
    if (newQuery != query) {
      setQuery(newQuery)
      setSelection(TextRange(newCaretPosition, newCaretPosition))
    }
  }

  private fun validateSelection() {
    val textFieldState = queryBoxState.textFieldState
    val inlineReferences = queryBoxState.inlineReferences
    val selection = textFieldState.selection

    val newSelection =
      findValidSelection(inlineReferences, selection, previousSelection ?: TextRange(0, 0))
    setSelection(newSelection)
  }

  private fun makeReferencesUnique() {
    // Only groups whose short names match and whose members' file paths differ from the first
    // member's need rewriting. References that are not file references are never rewritten.
    val groupedByShortName = queryBoxState.inlineReferences.groupBy { it.referencedItem.shortName }

    // filter groups that have multiple references with different paths (and the same short name)
    val duplicateReferences =
      groupedByShortName.values.filter { group ->
        group.size > 1 &&
          group.any { (it.referencedItem as? FileReference)?.path != (group[0].referencedItem as? FileReference)?.path }
      }

    if (duplicateReferences.isEmpty()) {
      return
    }

    val replacements = mutableListOf<Pair<InlineReference, String>>()

    duplicateReferences.forEach { group ->
      group.forEach { ref ->
        val fileRef = ref.referencedItem as? FileReference ?: return@forEach
        val fullPath = fileRef.path.toString()
        val separator = File.separator

        // For each file reference, parent directories are prepended one at a time until no other
        // reference in the group with a different path ends with the suffix. Example: with
        // separator "/", ".../x/Main.kt" and ".../y/Main.kt" become "@x/Main.kt" and "@y/Main.kt".
        // If no suffix is unique, the loop ends with the whole rebuilt path.
        val others = group.filter { it != ref }

        val parts = fullPath.split(separator).reversed()
        var currentSuffix = fullPath.substringAfterLast(separator)

        // Prepend parent directories until no other reference's path ends with the suffix.
        for (i in 1 until parts.size) {
          val part = parts[i]
          currentSuffix = "$part$separator$currentSuffix"

          val isUnique =
            others.none { other ->
              val otherFileRef = other.referencedItem as? FileReference
              otherFileRef != null &&
                otherFileRef.path != fileRef.path &&
                otherFileRef.path.endsWith(currentSuffix)
            }

          if (isUnique) {
            break
          }
        }

        val newReferenceText = "@$currentSuffix"
        // References already showing the chosen text produce no edit. This stops repeat runs from
        // rewriting the same text.
        if (newReferenceText != ref.text) {
          replacements.add(ref to newReferenceText)
        }
      }
    }

    if (replacements.isNotEmpty()) {
      // Replacements are applied from the rightmost start leftwards, so earlier ranges are still
      // valid after later text changes length. Each stored reference also gets its new text, so
      // the following updateReferences can find it and recompute its range.
      queryBoxState.textFieldState.edit {
        replacements
          .sortedByDescending { it.first.range.start }
          .forEach { (ref, newText) ->
            replace(ref.range.start, ref.range.end, newText)

            val index = queryBoxState.inlineReferences.indexOf(ref)
            if (index != -1) {
              queryBoxState.inlineReferences[index] = ref.copy(text = newText)
            }
          }
      }
      updateReferences()
    }
  }

  private fun updateCompletionState() {
    // The caret end is the completion cursor. A caret at 0, or one moved before the session start,
    // closes the session.
    val cursorPosition = queryBoxState.textFieldState.selection.end
    val currentTextFieldContents = queryBoxState.textFieldState.text
    val currentCompletionIndex = queryBoxState.completionStartIndex
    if (
      cursorPosition <= 0 || (currentCompletionIndex != null && currentCompletionIndex > cursorPosition)
    ) {
      resetCompletionState()
    } else {
      val lastEnteredChar = currentTextFieldContents[cursorPosition - 1]
      // An '@' opens a session only at the start of the text or after whitespace or '('. Otherwise
      // it falls through to the allowed-character check, which rejects '@' and closes any open
      // session.
      val isCurrentCharOneOfTheAllowedOpeningCharacters =
        cursorPosition == 1 ||
          currentTextFieldContents[cursorPosition - 2].isWhitespace() ||
          currentTextFieldContents[cursorPosition - 2] == '('
      val newCompletionIndex =
        if (lastEnteredChar == '@' && isCurrentCharOneOfTheAllowedOpeningCharacters) {
          cursorPosition
        } else {
          // Letters, digits and _ . - / keep the current start index, so without an open session
          // the index stays null. Any other character ends the session.
          when {
            isAllowedForCompletion(lastEnteredChar) -> currentCompletionIndex
            else -> null // reset completion state
          }
        }

      if (newCompletionIndex == null) {
        resetCompletionState()
      } else {
        queryBoxState.completionStartIndex = newCompletionIndex
        // The prefix runs from just after the '@' to the caret, trimmed. Example: "see @Ma" with
        // the caret at 7 keeps start 5 and sends "Ma" to the popup.
        val currentCompletionContents =
          currentTextFieldContents.substring(newCompletionIndex, cursorPosition).trim()
        if (currentCompletionIndex == null && ApplicationManager.getApplication().isUnitTestMode)
          logger.info("New completion session started")
        completionPopupController.onCompletionPrefixChanged(currentCompletionContents)
      }
    }
  }

  private fun isAllowedForCompletion(c: Char): Boolean {
    return c.isLetterOrDigit() || c == '_' || c == '.' || c == '-' || c == '/'
  }

  /**
   * Replaces [referenceStart, startIndex) with an optional space, an optional '@', then the
   * completion text. A space is added before unless the insertion is at a line start or follows a
   * space. One is added after unless the following text starts with a space or newline. Returns
   * the new text, the reference range (covering '@' and the text, not the padding) and the caret
   * offset after any trailing space.
   */
  private fun addCompletion(
    textFieldContents: String,
    referenceStart: Int,
    startIndex: Int,
    completionText: String,
    isCompletionStartAtStartOfLine: Boolean,
    appendAtSymbol: Boolean = true,
  ): Triple<String, TextRange, Int> {
    var newQueryReferenceStart = referenceStart
    var newQueryReferenceEnd = referenceStart
    val queryBeforeCompletion = textFieldContents.substring(0, referenceStart)
    val queryAfterCompletion = textFieldContents.substring(startIndex, textFieldContents.length)
    var newCursorIndex = 0
    val newQuery = buildString {
      append(queryBeforeCompletion)
      val isQueryBeforeCompletionEmpty = queryBeforeCompletion.lastOrNull() == ' '
      if (!isCompletionStartAtStartOfLine && !isQueryBeforeCompletionEmpty) {
        append(" ")
        newQueryReferenceStart++
        newQueryReferenceEnd++
      }
      if (appendAtSymbol) {
        append('@')
        newQueryReferenceEnd++
      }
      append(completionText)
      newQueryReferenceEnd += completionText.length
      val isQueryAfterCompletionEmpty =
        queryAfterCompletion.firstOrNull() == ' ' || queryAfterCompletion.firstOrNull() == '\n'
      newCursorIndex = newQueryReferenceEnd
      if (!isQueryAfterCompletionEmpty) {
        append(" ")
        newCursorIndex++
      }
      append(queryAfterCompletion)
    }
    val newQueryRange = TextRange(newQueryReferenceStart, newQueryReferenceEnd)
    return Triple(newQuery, newQueryRange, newCursorIndex)
  }

  /**
   * Catches a reference that has lost its last character, for example through backspace. Its text
   * minus the last character is still found before the previous match, so the rest of the
   * reference is removed. References missing entirely are left to validateCurrentReferences.
   * Ranges to delete come from the stored reference ranges, collected right to left.
   */
  private fun removeDeletedReferences(
    query: String,
    currentReferences: List<InlineReference>,
    initialCaretPosition: Int,
  ): Pair<String, Int> {
    var currentMaxOffset = query.length
    val deleteReferenceRanges = mutableListOf<TextRange>()

    for (reference in currentReferences.reversed()) {
      val indexOfReference =
        query.substring(0, currentMaxOffset).lastIndexOf(reference.text)
      val hasReferenceBeenDeleted = indexOfReference == -1
      if (!hasReferenceBeenDeleted) {
        currentMaxOffset = indexOfReference
        continue
      }

      val indexOfDeletedReference =
        query
          .substring(0, currentMaxOffset)
          .lastIndexOf(reference.text.dropLast(1)) // ignore last letter
      val doesDeletedReferenceStillExist = indexOfDeletedReference != -1
      if (!doesDeletedReferenceStillExist) {
        continue
      }

      deleteReferenceRanges.add(reference.range)
      currentMaxOffset = indexOfDeletedReference
    }

    var deletedChars = 0
    var tentativeNewCaretPosition = initialCaretPosition
    var newQuery = query
    for (deleteRange in deleteReferenceRanges) {
      val adjustedDeleteRange =
        TextRange(
          deleteRange.start - deletedChars,
          deleteRange.end - deletedChars,
        )
      // Removes from the range start up to end - 1, because the character at end - 1 is already
      // gone. Example: "hi @A.kt x" with reference 3..8, after backspacing 't', becomes "hi @A.k
      // x"; removing 3..7 leaves "hi  x".
      newQuery =
        newQuery.replaceRange(
          adjustedDeleteRange.start,
          adjustedDeleteRange.end - 1,
          // the last character of the reference has already been deleted
          "",
        )
      deletedChars += deleteRange.length

      // Only consider updating the caret position if we deleted text left of the caret.
      if (adjustedDeleteRange.start < tentativeNewCaretPosition) {
        // Shifts the caret left by the reference length, giving back any part of the range that
        // lay past the caret. In the example above the caret goes from 7 to 7 - 5 + 1 = 3, the old
        // reference start.
        tentativeNewCaretPosition =
          tentativeNewCaretPosition -
            deleteRange.length +
            maxOf(0, adjustedDeleteRange.end - tentativeNewCaretPosition)
      }
    }

    return newQuery to tentativeNewCaretPosition
  }

  private fun findValidSelection(
    inlineReferences: List<InlineReference>,
    intendedSelection: TextRange,
    previousSelection: TextRange,
  ): TextRange {
    // A real selection is widened so both ends fall outside references: the start moves back to a
    // reference start and the end moves forward to a reference end.
    if (intendedSelection.length > 0) { // "intendedSelection" is an actual selection
      return TextRange(
        moveOutOfReference(inlineReferences, intendedSelection.start, moveForwards = false),
        moveOutOfReference(inlineReferences, intendedSelection.end, moveForwards = true),
      )
    } else { // "intendedSelection" is just the cursor position
      // A caret counts as moving forwards when a selection was just collapsed or it moved right.
      // Example: with a reference at 4..12, going from 4 to 5 jumps to 12, and going from 12 to 11
      // jumps back to 4.
      val isSelectionForwards =
        previousSelection.length > 0 || intendedSelection.start > previousSelection.start
      val cursorPosition =
        moveOutOfReference(inlineReferences, intendedSelection.start, isSelectionForwards)
      return TextRange(cursorPosition, cursorPosition)
    }
  }

  private fun moveOutOfReference(
    inlineReferences: List<InlineReference>,
    offset: Int,
    moveForwards: Boolean,
  ): Int {
    // If a reference contains the target offset (e.g., the cursor position or selection end),
    // adjust the offset to be either at the end (if moving forward) or at the start (if moving backward) of that reference.
    val containingReference =
      inlineReferences.singleOrNull { reference ->
        // An offset right at the start of a reference is not inside it.
        offset in TextRange(reference.range.start + 1, reference.range.end)
      }
    return if (containingReference != null) {
      if (moveForwards) containingReference.range.end else containingReference.range.start
    } else {
      offset
    }
  }
}
