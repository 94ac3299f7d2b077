/*
 * Keeps the query text field, its inline reference chips, the @-completion session and the
 * word-cycling state consistent with each other. On construction it starts an EDT coroutine that
 * watches text, selection, composition and word-expansion state through snapshotFlow and hands
 * each change to the collector from stateChangeCollector; collectLatest cancels a still-running
 * handler when a newer change arrives. Chip upkeep runs in a fixed order in updateReferences:
 * merge and sort, strip half-deleted chips, re-locate the rest in the text, then push the caret
 * out of any chip. Completion and addReference insert padded "@name" chips through addCompletion,
 * and makeReferencesUnique lengthens colliding chip names with parent path segments. Word
 * expansion searches on a background dispatcher and applies its result on the EDT.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange

import com.android.studio.ml.ChatBotEvent.QueryBoxEvent
import com.android.studio.ml.ChatBotEvent.QueryBoxEventMetadata
import com.android.studio.ml.ChatBotEvent.QueryBoxEventType
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.google.studiobot.ui.querybox.FileReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt

import java.io.File

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.annotations.TestOnly

/**
 * Default implementation for the [QueryBoxController], which observes changes to the [QueryBoxState]
 * and triggers changes to the state as well as other UI components accordingly.
 */
class QueryBoxControllerImpl(
  private val project: Project,
  override val queryBoxState: QueryBoxState,
  override val currentSessionId: Flow<String>,
  val scope: CoroutineScope,
  val edtDispatcher: CoroutineContext,
  private val defaultDispatcher: CoroutineDispatcher,
  override val completionPopupController: CompletionPopupController,
  historyPopupControllerCreator: (QueryBoxController) -> HistoryPopupController,
  private val cyclicExpandWordSearcher: CyclicExpandWordSearcher
) : QueryBoxController {
  /**
   * Background word search started by cycleNextWordExpansion; it is cancelled before a new one
   * starts, so only the latest search can apply its results.
   */
  private var cyclicExpandWordJob: Job? = null

  private val logger = Logger.getInstance(QueryBoxControllerImpl::class.java)
  private val studioBotFlags = StudioBotFlags.getInstance()

  // Number of non-breaking spaces padding each side of an inline reference chip.
  override var inlineChipPaddingCount: Int = INLINE_CHIP_PADDING_COUNT

  /**
   * Built with this controller so the popup can call back into it; only tests may replace it.
   */
  override var historyPopupController: HistoryPopupController = historyPopupControllerCreator(this)
    @TestOnly set

  /**
   * Merges an optional new chip into the list, sorted by start offset, then cleans up. The order
   * matters: removeDeletedReferences uses the stored ranges before validateCurrentReferences
   * rewrites them from the text, and the selection is corrected last, once chip ranges are final.
   * Passing null just revalidates the existing chips.
   */
  internal fun updateReferences(newReference: QueryBoxState.InlineReference? = null) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("updateReferences()")
    (queryBoxState.inlineReferences + listOfNotNull(newReference))
      .sortedBy { it.range.start }
      .apply {
        queryBoxState.inlineReferences.clear()
        queryBoxState.inlineReferences.addAll(this)
      }
    removeDeletedReferences()
    validateCurrentReferences()
    validateSelection()
  }

  /** Re-locates each inline reference in the query text and drops the ones whose text is gone. */
  private fun validateCurrentReferences() {
    val queryBoxText = queryBoxState.textFieldState.text.toString()
    val validReferences = mutableListOf<QueryBoxState.InlineReference>()
    // Searching backwards with a shrinking window pairs each chip with its own occurrence even
    // when two chips have the same text: in "a @X b @X" the last chip matches the second "@X", the
    // window is cut to that start, and the earlier chip then matches the first.
    var offset = queryBoxText.length
    for (reference in queryBoxState.inlineReferences.reversed()) {
      queryBoxText.substring(0, offset).apply {
        val referenceText = reference.text
        // The stored range is ignored and only the text is searched, so chips shifted by edits
        // before them get fresh ranges.
        val startIndex = lastIndexOf(referenceText)
        // A chip whose text is no longer in the window is dropped and does not move the window.
        if (startIndex != -1) {
          offset = startIndex
          val newReference = QueryBoxState.InlineReference(
            TextRange(startIndex, startIndex + referenceText.length),
            referenceText,
            reference.referencedItem
          )
          validReferences.add(newReference)
        }
      }
    }
    if (ApplicationManager.getApplication().isUnitTestMode)
      logger.info("New references: " + validReferences.joinToString(",") { it.text })
    // Compared by referenced item, not by chip, so a dropped chip whose item is still held by
    // another kept chip is not reported as deleted.
    val newReferences = validReferences.map { it.referencedItem }.toSet()
    queryBoxState.inlineReferences
      .filter { !newReferences.contains(it.referencedItem) }
      .forEach {
        if (ApplicationManager.getApplication().isUnitTestMode) logger.info("Deleting reference: ${it.text}")
        // One REFERENCE_DELETED metric per dropped chip.
        MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(QueryBoxEventType.REFERENCE_DELETED))
      }
    queryBoxState.inlineReferences.clear()
    // validReferences was built back to front, so it is re-sorted into text order.
    queryBoxState.inlineReferences.addAll(validReferences.sortedBy { it.range.start })
  }

  /**
   * Removes what is left of references that were partially deleted from the query text and moves
   * the caret accordingly.
   */
  private fun removeDeletedReferences() {
    val currentText = queryBoxState.textFieldState.text.toString()
    val pair = removeDeletedReferences(
      currentText,
      queryBoxState.inlineReferences,
      queryBoxState.textFieldState.selection.end
    )
    val newText: String = pair.first
    val newCaretPosition = pair.second
    // Writes back only when something was cut, so an unchanged pass causes no text edit and no new
    // snapshotFlow emission.
    if (newText != currentText) {
      setQuery(newText)
      setSelection(TextRange(newCaretPosition, newCaretPosition))
    }
  }

  /** Moves the current selection out of any inline reference. */
  private fun validateSelection() {
    // findValidSelection uses the selection recorded by setSelection to tell which way the caret
    // moved; before any call it assumes the caret came from offset 0.
    val currentTextFieldState = queryBoxState.textFieldState
    val inlineReferences = queryBoxState.inlineReferences
    val selection = currentTextFieldState.selection
    val newSelection = findValidSelection(
      inlineReferences,
      selection,
      previousSelection ?: TextRange(0, 0)
    )
    setSelection(newSelection)
  }

  /**
   * Selection that was in effect just before the latest setSelection call.
   */
  private var previousSelection: TextRange? = null

  init {
    scope.launch(edtDispatcher) {
      snapshotFlow {
        val tfState = queryBoxState.textFieldState
        // Reading these snapshot values inside the block makes any change to text, selection, IME
        // composition or word-expansion state emit a new Triple.
        Triple(Pair(tfState.text, tfState.selection), tfState.composition, queryBoxState.cyclicExpandWordState)
      }
        .collectLatest(stateChangeCollector(this@QueryBoxControllerImpl))
    }
  }

  /**
   * Disambiguates inline references that share a short name but point to different files, by
   * prefixing each of them with parent path segments until it no longer matches the others.
   */
  private fun makeReferencesUnique() {
    // Groups of references sharing a short name but not all pointing to the same path.
    val duplicateReferenceGroups = queryBoxState.inlineReferences
      .groupBy { it.referencedItem.shortName }
      .values
      .filter {
        // A group counts only when some member's path differs from the first member's, so several
        // chips for the same file keep their short text. Non-file references have a null path, so
        // mixing them with file references with the same short name also marks the group.
        it.size > 1 && !it.all { entry ->
          val entryPath = (entry.referencedItem as? FileReference)?.path
          val firstElementPath = (it[0].referencedItem as? FileReference)?.path
          entryPath == firstElementPath
        }
      }
    if (duplicateReferenceGroups.isEmpty()) {
      return
    }
    val replacements = mutableListOf<Pair<QueryBoxState.InlineReference, String>>()
    for (inlineReferences in duplicateReferenceGroups) {
      for (inlineReference in inlineReferences) {
        // Non-file references in a marked group are left as they are.
        val reference: FileReference = inlineReference.referencedItem as? FileReference ?: continue
        val pathString: String = reference.path.toString()
        val separator: String = File.separator
        val conflicts = inlineReferences.filter { it != inlineReference }
        var suffix = pathString.substringAfterLast(separator)
        // Keep adding to the suffix until there is no more conflict and suffix is unique w.r.t to
        // all other overlapping references.
        for (element in pathString.split(separator).reversed().drop(1)) {
          suffix = "$element$separator$suffix"
          val isConflicting = conflicts.any { conflict ->
            val otherRef = conflict.referencedItem as? FileReference
            otherRef != null && otherRef.path != reference.path && otherRef.path.endsWith(suffix)
          }
          if (!isConflicting) {
            break // Suffix is now unique
          }
        }
        val padding = getChipPadding()

        // Same padding and "@" layout that addCompletion gives new chips.
        val newReferenceText = "${padding}@$suffix$padding"
        if (newReferenceText != inlineReference.text) {
          replacements.add(Pair(inlineReference, newReferenceText))
        }
      }
    }
    // Batch updates using the sorted replacements.
    if (replacements.isNotEmpty()) {
      queryBoxState.textFieldState.edit {
        // Applied from the highest start offset down, so each replace leaves the stored ranges of
        // the earlier chips still to be processed valid.
        for ((inlineReference, newText) in replacements.sortedByDescending { it.first.range.start }) {
          replace(inlineReference.range.start, inlineReference.range.end, newText)
          val index = queryBoxState.inlineReferences.indexOf(inlineReference)
          if (index != -1) {
            // Only the text is updated here; the range is stale after the edit and is recomputed
            // by the updateReferences call below.
            queryBoxState.inlineReferences[index] = inlineReference.copy(text = newText)
          }
        }
      }
      // Re-locates all chips in the new text, fixing ranges shifted by the longer chip texts.
      updateReferences()
    }
  }

  @RequiresEdt
  override fun setQuery(text: String) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("setQuery($text)")
    // Replaces the whole text in one edit; callers set the caret afterwards with setSelection.
    queryBoxState.textFieldState.edit { replace(0, length, text) }
  }

  @RequiresEdt
  override fun insertQuery(text: String, offset: Int) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("insertQuery($text, $offset)")
    // An offset of -1 inserts at the end of the current selection.
    queryBoxState.textFieldState.edit { insert(if (offset != -1) offset else selection.end, text) }
  }

  @RequiresEdt
  override fun setSelection(selection: TextRange) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("setSelection($selection)")
    // Recorded before the comparison, so even a no-op call updates previousSelection.
    previousSelection = queryBoxState.textFieldState.selection
    if (selection != previousSelection) {
      queryBoxState.textFieldState.edit { this.selection = selection }
    }
  }

  @RequiresEdt
  override fun setInlineReferences(references: List<QueryBoxState.InlineReference>) {
    // Replaces the list as given, without checking it against the current text.
    queryBoxState.inlineReferences.clear()
    queryBoxState.inlineReferences.addAll(references)
  }

  override fun setHistory(historyEntries: List<QueryHistoryEntry>) {
    // Launched on the EDT so it can be called from any thread; the list changes after this method
    // returns, not before.
    scope.launch(edtDispatcher) {
      queryBoxState.queryHistory.clear()
      queryBoxState.queryHistory.addAll(asHistoryEntries(historyEntries))
    }
  }

  @RequiresEdt
  override fun onCompletionAccepted(textLayoutResult: TextLayoutResult) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("onCompletionAccepted()")
    // Does nothing when no completion is selected or no session is open.
    completionPopupController.getSelectedCompletion()?.also { selectedCompletion ->
      val completionStartIndex = queryBoxState.completionStartIndex?: return

      // Closes the session (not counted as dismissed) and revalidates chips before the text is
      // rewritten.
      resetCompletionState(false)
      updateReferences()

      val reference = selectedCompletion.reference
      // Prompt-library entries are inserted as their prompt text without "@" and never become
      // chips; other categories become "@shortName" chips.
      val rawTextReference = reference.category == QueryReference.Category.PROMPT_LIBRARY
      // Add completion as inline reference.
      val caretIndex: Int = queryBoxState.textFieldState.selection.end
      val selectedCompletionText: String =
        if (rawTextReference) reference.promptString else reference.shortName

      // completionStartIndex points just past the '@', so start-1 is the '@' itself; when it is
      // the first character of its laid-out line, addCompletion adds no leading space.
      val isAtStartOfLine: Boolean = textLayoutResult.getLineStart(
        textLayoutResult.getLineForOffset(completionStartIndex - 1)
      ) == (completionStartIndex - 1)
      // Completion starts at the current index and ends at the end of the insertion.
      if (ApplicationManager.getApplication().isUnitTestMode) logger.info("Adding completion...")
      // Replacing from the '@' up to the caret swaps the typed "@prefix" for the chip.
      val (newTextFieldContents, newReferenceRange, cursorIndex) = addCompletion(
        text = queryBoxState.textFieldState.text.toString(),
        startIndex = completionStartIndex - 1,
        caretIndex = caretIndex,
        completion = selectedCompletionText,
        isAtStartOfLine = isAtStartOfLine,
        appendAtSymbol = !rawTextReference)
      setQuery(newTextFieldContents)
      setSelection(TextRange(cursorIndex, cursorIndex))
      if (!rawTextReference) {
        val text = newTextFieldContents.substring(newReferenceRange.start, newReferenceRange.end)
        val newReference = QueryBoxState.InlineReference(newReferenceRange, text, reference)
        if (ApplicationManager.getApplication().isUnitTestMode) logger.info("Adding new references...")
        updateReferences(newReference)
        // Runs after the chip is registered, so a new name that clashes with an existing chip
        // lengthens both.
        makeReferencesUnique()
      }
      // REFERENCE_ADDED is logged for chips and raw prompt insertions alike, tagged with the
      // category.
      val queryBoxEventMetadata = QueryBoxEventMetadata(reference.category.toString())
      MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(QueryBoxEventType.REFERENCE_ADDED,
                                                                  queryBoxEventMetadata))
    }
  }

  @RequiresEdt
  override fun resetTextField() {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("resetTextField()")
    setQuery("")
    setSelection(TextRange(0, 0))
    // The chip list is cleared last, after the text and caret resets.
    setInlineReferences(listOf())
  }

  @RequiresEdt
  override fun cycleNextWordExpansion(backwards: Boolean) {
    val state = queryBoxState.cyclicExpandWordState
    if (state != null) {
      // Wraps both ways: with 3 matches, forward from index 2 gives 3 % 3 = 0, backwards from 0
      // gives -1, which becomes 2.
      val newIndex = (state.currentIndex + (if (backwards) -1 else 1)).let {
        if (it < 0) state.matches.size - 1 else it % state.matches.size
      }
      val replacementText = state.matches[newIndex]
      val range = state.range
      val newCursorRange = TextRange(range.start, range.start + replacementText.length)
      // Text, caret and the new state change in one edit; the state's range now covers the
      // inserted match, so the next cycle replaces exactly that text.
      queryBoxState.textFieldState.edit {
        replace(range.start, range.end, replacementText)
        selection = TextRange(newCursorRange.end, newCursorRange.end)
        queryBoxState.cyclicExpandWordState = state.copy(
          currentIndex = newIndex,
          range = newCursorRange
        )
      }
    } else {
      cyclicExpandWordJob?.cancel()
      cyclicExpandWordJob = scope.launch(defaultDispatcher) {
        // Text and caret are captured once at job start; the search and the EDT step both receive
        // this capture.
        val textFieldState = queryBoxState.textFieldState
        val queryBoxText = textFieldState.text.toString()
        val cursorPosition = textFieldState.selection.end
        if (cursorPosition > 0) {
          var startOfWord = cursorPosition
          // Scans left over letters, digits and underscores: for "call foo_B" with the caret at
          // the end, the prefix is "foo_B". No search runs when the caret is at 0 or follows
          // another character.
          while (startOfWord > 0 && (queryBoxText[startOfWord - 1].isLetterOrDigit() || queryBoxText[startOfWord - 1] == '_')) {
            startOfWord--
          }
          if (startOfWord != cursorPosition) {
            val prefix = queryBoxText.substring(startOfWord, cursorPosition)

            val searchResults = cyclicExpandWordSearcher.findWords(project, prefix, queryBoxText)
            if (searchResults.isNotEmpty()) {
              // Results are applied back on the EDT, where the text field is edited.
              withContext(edtDispatcher) {
                cycleNextWordExpansionOnEdt(
                  textFieldState,
                  cursorPosition,
                  startOfWord,
                  prefix,
                  searchResults,
                  backwards,
                  this@QueryBoxControllerImpl
                )
              }
            }
          }
        }
      }
    }
  }

  /**
   * cancelled only decides whether COMPLETION_DISMISSED is logged; the session index and popup are
   * cleared either way.
   */
  override fun resetCompletionState(cancelled: Boolean) {
    if (ApplicationManager.getApplication().isUnitTestMode) logger.info("resetCompletionState()")
    if (cancelled) {
      MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(QueryBoxEventType.COMPLETION_DISMISSED))
    }
    queryBoxState.completionStartIndex = null
    completionPopupController.reset()
  }

  override fun addReference(reference: QueryReference) {
    val currentText = queryBoxState.textFieldState.text.toString()
    val caretIndex = queryBoxState.textFieldState.selection.end

    // startIndex equals caretIndex, so nothing is replaced and the chip is inserted at the caret
    // with the default "@" prefix.
    val (newTextFieldContents, newReferenceRange, cursorIndex) =
      addCompletion(
        text = currentText,
        startIndex = caretIndex,
        caretIndex = caretIndex,
        reference.shortName,
        isAtStartOfLine = caretIndex == 0 || currentText[caretIndex - 1] == '\n')
    setQuery(newTextFieldContents)
    setSelection(TextRange(cursorIndex, cursorIndex))
    val text = newTextFieldContents.substring(newReferenceRange.start, newReferenceRange.end)
    val newReference = QueryBoxState.InlineReference(newReferenceRange, text, reference)
    // Registers the chip and revalidates all chips, which also moves the caret out of any chip.
    updateReferences(newReference)
  }

  /**
   * Inserts [completion] as a padded chip into [text], replacing everything between [startIndex]
   * and [caretIndex]. A space is added before the chip unless it starts a line or follows a space,
   * and, with context attachment changes enabled, after it unless a space or newline follows.
   *
   * @return the new text, the range of the inserted reference and the new cursor index.
   */
  private fun addCompletion(
    text: String,
    startIndex: Int,
    caretIndex: Int,
    completion: String,
    isAtStartOfLine: Boolean,
    appendAtSymbol: Boolean = true
  ): Triple<String, TextRange, Int> {
    // Shadowed so the returned range shifts with an inserted leading space.
    var startIndex = startIndex
    var referenceEndIndex = startIndex
    val beforeText = text.substring(0, startIndex)
    val afterText = text.substring(caretIndex, text.length)

    val padding = getChipPadding()

    var cursorIndex: Int
    // Example with 1-character padding and the flag off: text "see @fo", startIndex 4, caret 7,
    // completion "Foo.kt". "see " already ends in a space, so the result is "see " + NBSP +
    // "@Foo.kt" + NBSP, with range (4, 13) and cursor 13.
    val string = buildString {
      append(beforeText)
      val lastBefore = beforeText.lastOrNull()
      // Only a plain space counts here; after a newline, the caller's isAtStartOfLine decides
      // whether the space is skipped.
      val precededBySpace = lastBefore != null && lastBefore == ' '
      val needsSpaceBefore = !isAtStartOfLine && !precededBySpace
      if (needsSpaceBefore) {
        append(" ")
        startIndex++
        referenceEndIndex++
      }
      append(padding)
      referenceEndIndex += padding.length

      if (appendAtSymbol) {
        append('@')
        referenceEndIndex++
      }
      append(completion)
      referenceEndIndex += completion.length

      append(padding)
      referenceEndIndex += padding.length

      val firstAfter = afterText.firstOrNull()
      // Unlike the leading check, a newline also counts as a separator here.
      val followedBySpace = firstAfter == ' ' || firstAfter == '\n'
      val needsSpaceAfter = studioBotFlags.isContextAttachmentChangesEnabled() && !followedBySpace
      // The caret lands after the closing padding, or one further when a space is appended; that
      // space is outside the reference range.
      cursorIndex = referenceEndIndex
      if (needsSpaceAfter) {
        append(" ")
        cursorIndex++
      }
      append(afterText)
    }
    return Triple(string, TextRange(startIndex, referenceEndIndex), cursorIndex)
  }

  private fun isAllowedForCompletion(char: Char): Boolean {
    // Characters that keep a completion session open; '.', '-' and '/' let file names and paths be
    // typed in the prefix.
    return char.isLetterOrDigit() || char == '_' || char == '.' || char == '-' || char == '/'
  }

  internal fun updateCompletionState() {
    val cursorPosition = queryBoxState.textFieldState.selection.end
    val text = queryBoxState.textFieldState.text
    val currentCompletionIndex = queryBoxState.completionStartIndex
    // Continues only while the caret is past the session start; moving it before that start ends
    // the session in the else branch.
    if (cursorPosition > 0 && (currentCompletionIndex == null || currentCompletionIndex <= cursorPosition)) {
      val lastTypedChar = text[cursorPosition - 1]
      // An '@' opens a session only at the start of the text or after whitespace or '(', so
      // "mail@x" does not.
      val canStartCompletionHere = (cursorPosition == 1
          || text[cursorPosition - 2].isWhitespace()
          || text[cursorPosition - 2] == '(')
      // A fresh '@' restarts the session at the caret even inside an open one, a disallowed
      // character ends it, and otherwise the current start is kept, which is null and resets
      // without the metric when no session is open.
      val newCompletionStartIndex = when {
        lastTypedChar == '@' && canStartCompletionHere -> cursorPosition
        !isAllowedForCompletion(lastTypedChar) -> null
        else -> currentCompletionIndex
      }
      if (newCompletionStartIndex == null) {
        resetCompletionState(currentCompletionIndex != null)
        return
      }
      queryBoxState.completionStartIndex = newCompletionStartIndex
      // Prefix is the text from just after the '@' to the caret, trimmed.
      val newCompletionPrefix = text.subSequence(newCompletionStartIndex, cursorPosition).toString().trim()
      if (currentCompletionIndex == null) {
        if (ApplicationManager.getApplication().isUnitTestMode) logger.info("New completion session started")
        MetricsReporter.getInstance().logChatBotEvent(QueryBoxEvent(QueryBoxEventType.COMPLETION_STARTED))
      }
      completionPopupController.onCompletionPrefixChanged(newCompletionPrefix)
    } else {
      resetCompletionState(currentCompletionIndex != null)
    }
  }

  private fun getChipPadding(): String {
    // With the flag on the overridable inlineChipPaddingCount (6 by default) is used, otherwise a
    // single space.
    val count = if (studioBotFlags.isContextAttachmentChangesEnabled()) inlineChipPaddingCount else LEGACY_CHIP_PADDING_COUNT
    return "$NBSP".repeat(count)
  }

  /**
   * Finds references whose text lost a character and removes the rest of their text.
   *
   * @return A pair of the adjusted text and correspondingly adjusted caret position.
   */
  private fun removeDeletedReferences(
    text: String,
    currentReferences: List<QueryBoxState.InlineReference>,
    initialCaretPosition: Int
  ): Pair<String, Int> {
    // Same shrinking backward window as in validateCurrentReferences.
    var currentOffset: Int = text.length
    val rangesToDelete = mutableListOf<TextRange>()

    // Collect all ranges that need to be deleted, going through the references from the end.
    for (reference in currentReferences.reversed()) {
      val startIndex = text.substring(0, currentOffset).lastIndexOf(reference.text)
      if (startIndex != -1) {
        currentOffset = startIndex // Fast forward to reference's start index
        continue
      }

      // A chip whose last character was deleted, for instance by backspace at its end, still
      // matches its text minus that character; its stored range, which spans the old length, is
      // queued for removal.
      val deletedTextIndex = text.substring(0, currentOffset).lastIndexOf(reference.text.dropLast(1))
      if (deletedTextIndex != -1) {
        rangesToDelete.add(reference.range)
        currentOffset = deletedTextIndex // Fast forward to reference's start index
      }
    }

    var newText = text
    var newCaretPosition = initialCaretPosition
    var deletedChars = 0

    for (range in rangesToDelete.sortedBy { it.start }) {
      val adjustedRange = TextRange(range.start - deletedChars, range.end - deletedChars)
      // Removes range.length - 1 characters, the rest of the chip after one character is already
      // gone: a chip at (4, 13) that lost its last padding character has 4 to 12 removed.
      newText = newText.replaceRange(adjustedRange.start, adjustedRange.end - 1, "")

      // If the deleted text was before the caret, shift the caret.
      if (adjustedRange.start < newCaretPosition) {
        newCaretPosition = newCaretPosition - range.length + max(0, adjustedRange.end - newCaretPosition)
      }
      deletedChars += range.length
    }
    return Pair(newText, newCaretPosition)
  }

  /**
   * Computes a selection that does not start or end inside an inline reference, depending on
   * whether the selection is collapsed.
   */
  private fun findValidSelection(
    inlineReferences: List<QueryBoxState.InlineReference>,
    intendedSelection: TextRange,
    previousSelection: TextRange
  ): TextRange {
    // Moves an offset lying inside exactly one reference to that reference's end or start.
    fun moveOutOfReference(offset: Int, moveForwards: Boolean): Int {
      // TextRange.contains excludes the end, so only offsets strictly between a chip's start and
      // end count; if two chips claim the offset, singleOrNull yields null and the offset is kept.
      val conflictingReference = inlineReferences.singleOrNull {
        TextRange(it.range.start + 1, it.range.end).contains(offset)
      }
      return if (conflictingReference != null) {
        if (moveForwards) {
          conflictingReference.range.end
        } else {
          conflictingReference.range.start
        }
      } else {
        offset
      }
    }

    // A non-empty selection is widened outward: its start moves to a chip's start, its end to a
    // chip's end.
    return if (intendedSelection.length > 0) {
      TextRange(
        moveOutOfReference(intendedSelection.start, false),
        moveOutOfReference(intendedSelection.end, true)
      )
    } else {
      // Move forwards if there was a selection before or the caret moved to the right.
      val moveForwards = previousSelection.length > 0 || intendedSelection.start > previousSelection.start
      moveOutOfReference(intendedSelection.start, moveForwards)
        .let { TextRange(it, it) }
    }
  }

  companion object {
    /** Non-breaking space used to pad inline reference chips. */
    const val NBSP = '\u00A0'

    /**
     * Padding per side when context attachment changes are enabled.
     */
    const val INLINE_CHIP_PADDING_COUNT = 6
    /**
     * Padding per side when they are not.
     */
    const val LEGACY_CHIP_PADDING_COUNT = 1
  }
}
