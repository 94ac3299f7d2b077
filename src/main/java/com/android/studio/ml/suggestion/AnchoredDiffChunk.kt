package com.android.studio.ml.suggestion

import com.android.tools.idea.studiobot.util.Diffs
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.TextRange

/**
 * An [AnchoredDiffChunk] represents a changed section of text that can be remapped to the document.
 * If content is added or removed prior to this change, the range of this section can be adjusted
 * automatically.
 */
sealed class AnchoredDiffChunk(val rangeMarker: RangeMarker) : Disposable {
  companion object {
    /** This chunk represents a change that is currently committed to the document. */
    fun forCommittedChange(document: Document, textRange: TextRange, originalContent: String): AnchoredDiffChunk {
      // The chunk owns this marker and releases it in dispose.
      val marker = document.createRangeMarker(textRange)
      return CommittedChunk(marker, originalContent)
    }

    /** This chunk represents a change that is not currently committed to the document. */
    fun forUncommittedChange(document: Document, textRange: TextRange, newContent: String): AnchoredDiffChunk {
      val marker = document.createRangeMarker(textRange)
      return UncommittedChunk(marker, newContent)
    }

    /** This method attempts to create a [AnchoredDiffChunk] that represents the bounds of the list of chunks provided. */
    fun createBoundingChunk(chunks: List<AnchoredDiffChunk>): AnchoredDiffChunk? {
      // If there is only 1 chunk, return it.  If there are 0 chunks, we will return null.
      if (chunks.size < 2) {
        // One chunk is returned as the same instance, not as a new chunk. An empty list gives
        // null.
        return chunks.singleOrNull()
      }

      // We cannot create a bounding chunk for mixed uncommitted/committed changes.
      if (!chunks.all { it is UncommittedChunk } && !chunks.all { it is CommittedChunk }) {
        return null
      }

      // We cannot create a bounding chunk when chunks are on different documents.
      val document = chunks.first().rangeMarker.document
      // Chunks on different documents cannot share one marker.
      if (chunks.any { it.rangeMarker.document != document }) {
        return null
      }

      // Sorting is needed for the first/last bounding offsets, for the neighbour-only overlap
      // check, and for the reverse replacement loop.
      val chunksByOffset = chunks.sortedBy { it.rangeMarker.startOffset }

      // We also cannot create a bounding chunk if ranges overlap.
      if (chunksByOffset.rangesOverlap()) {
        return null
      }

      val boundingRange = TextRange(
        chunksByOffset.first().rangeMarker.startOffset,
        chunksByOffset.last().rangeMarker.endOffset,
      )
      // Every chunk is the same kind at this point, so the first one decides for all.
      val isUncommitted = chunks.first() is UncommittedChunk
      // The document holds the applied side of every chunk. For uncommitted chunks that is the
      // original text, so putting each chunk's newContent in yields the new text for the whole
      // span. For committed chunks it is the new text, so putting originalContent back yields the
      // original. Text between chunks is kept as it is.
      val documentContent = document.getText(boundingRange)
      val intermediateBuilder = StringBuilder(documentContent)
      // Chunks are replaced from last to first so that each replacement only changes text after
      // the offsets still to be used. Offsets are measured from the bounding start, so for chunks
      // at 10..12 and 15..18 within 10..18, the chunk at 5..8 is replaced first and 0..2 stays
      // valid.
      for (chunk in chunksByOffset.asReversed()) {
        val replaceStart = chunk.rangeMarker.startOffset - boundingRange.startOffset
        val replaceEnd = chunk.rangeMarker.endOffset - boundingRange.startOffset
        val replaceText = if (isUncommitted) {
          chunk.newContent
        }
        else {
          chunk.originalContent
        }
        intermediateBuilder.replace(replaceStart, replaceEnd, replaceText)
      }

      val reconstituteText = intermediateBuilder.toString()
      return if (isUncommitted) {
        forUncommittedChange(document, boundingRange, reconstituteText)
      }
      else {
        forCommittedChange(document, boundingRange, reconstituteText)
      }
    }

    /**
     * Comparing neighbours is enough only because the list is sorted by start offset. A chunk that
     * overlaps a later one also overlaps the next one. Ranges that merely touch (end == start) are
     * not an overlap.
     */
    private fun List<AnchoredDiffChunk>.rangesOverlap(): Boolean {
      return asSequence().zipWithNext().any { (range1, range2) ->
        range1.rangeMarker.endOffset > range2.rangeMarker.startOffset
      }
    }

    /** Returns true iff all chunks belong to the same line, including if the list of chunks are empty. */
    fun List<AnchoredDiffChunk>.areAllOnSameLine(): Boolean {
      if (isEmpty()) {
        return true
      }

      val firstChunkRange = first().originalBoundaryLines()
      // A first chunk spanning two lines fails at once. Every other chunk must then have exactly
      // the same start and end line.
      if (firstChunkRange.first != firstChunkRange.last) {
        return false
      }
      return all { it.originalBoundaryLines() == firstChunkRange }
    }
  }

  override fun dispose() {
    // A marker already made invalid by document edits is not disposed again.
    if (rangeMarker.isValid) {
      rangeMarker.dispose()
    }
  }

  /** Returns the text of the changed section before the change. */
  abstract val originalContent: String

  fun originalBoundaryLines(): IntRange {
    return IntRange(rangeMarker.document.getLineNumber(rangeMarker.startOffset), rangeMarker.document.getLineNumber(rangeMarker.endOffset))
  }

  /**
   * Returns a new chunk on the same document that is adjusted for new content being across multiple lines. This will return the edits needed
   * to reconstruct the output of [newLineCount] lines, starting at line [newLineStart] from the content.  It expects to be edited by
   * [originalLineCount] lines, starting at line [originalLineStart] to create the proper chunk.
   */
  abstract fun getAdjustedAnchorForLines(originalLineStart: Int, originalLineCount: Int, newLineStart: Int, newLineCount: Int): AnchoredDiffChunk

  /**
   * Returns a new chunk on the same document that is adjusted for situations in which new content is within a single line. This will
   * return the edits needed to reconstruct the output in the region given.  It expects to edit the line [originalLineStart] in first region
   * with [originalLineOffsetLength] characters starting at [originalLineOffsetStart].  The output will be constructed by taking the line
   * [newLineStart] and insert the text beginning at [newLineOffsetStart] and [newLineOffsetLength] characters in length.
   */
  abstract fun getAdjustedAnchorInSingleLine(
    originalLineStart: Int,
    originalLineOffsetStart: Int,
    originalLineOffsetLength: Int,
    newLineStart: Int,
    newLineOffsetStart: Int,
    newLineOffsetLength: Int,
  ): AnchoredDiffChunk

  /** Returns a new chunk with a new range that includes all the lines covered by this one. */
  fun expandToCompleteLines(): AnchoredDiffChunk {
    val document = rangeMarker.document
    val oldRange = rangeMarker.textRange
    val newStartOffset = document.getLineStartOffset(document.getLineNumber(oldRange.startOffset))

    val startOfLastLine = document.getLineStartOffset(document.getLineNumber(oldRange.endOffset))

    // This is a special case that comes up when we have an insert at the start of a line.  In this case, we have an insert moving
    // down other lines, but the last line of this set does not have a trailing newline.  We need to account for this as the final line.
    // Further, we don't want to include the last line of the file and adding the new lines if the new content does not end with
    // a newline.
    val isInsertAtStartOfLine = newStartOffset == startOfLastLine && newContentLines.lastOrNull()?.endsWith("\n") != true
    // The range already starts at a line start and ends at the start of a line, so it holds whole
    // lines including their trailing newlines.
    if (oldRange.startOffset == newStartOffset && oldRange.endOffset == startOfLastLine && !isInsertAtStartOfLine) {
      // We have complete lines, so no changes are needed.
      return this
    }

    // Pick where our end offset should be.  If we do have a case where an insert is at the start of the last line, but we don't have the
    // trailing newline, we actually want our end value to be at the end of that last line.  In either case where we have an offset that
    // is not on the last line, then we want to move to the end of that line unless the offset is the end of the document.
    val newEndOffset = if (isInsertAtStartOfLine || oldRange.endOffset != startOfLastLine) {
      val endOfLastLine = document.getLineEndOffset(document.getLineNumber(oldRange.endOffset))

      // If the end line is the last line before the end of file, we should just be at the end of the doc, so we can just include one
      // newline past the end of the line.
      (endOfLastLine + 1).coerceAtMost(document.textLength)
    }
    else {
      startOfLastLine
    }
    // The new range must contain the old one. The prefix and suffix TextRanges are built from the
    // new bounds to the old ones.
    return createCopyWithNewRange(newStartOffset, newEndOffset)
  }

  abstract fun createCopyWithNewRange(startOffset: Int, endOffset: Int): AnchoredDiffChunk

  /**
   * PUBLICATION may run the initializer more than once under contention, but only the first result
   * is stored.
   */
  val originalContentLines: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    // ["".split()] is [""] in String.split but we intentionally want [] for the empty entry
    if (originalContent.isEmpty()) {
      listOf()
    }
    else {
      Diffs.splitWithLineSeparators(originalContent)
    }
  }

  abstract val newContent: String

  /**
   * For a CommittedChunk, newContent is read live, but this list keeps whatever the document held
   * on first access. Later edits are not seen here.
   */
  val newContentLines: List<String> by lazy(LazyThreadSafetyMode.PUBLICATION) {
    // ["".split()] is [""] in String.split but we intentionally want [] for the empty entry
    if (newContent.isEmpty()) {
      listOf()
    }
    else {
      Diffs.splitWithLineSeparators(newContent)
    }
  }

  // Represents a change that is currently present on the document.  Its [newContent] will be based on live snapshots of the
  // current document.
  private class CommittedChunk(rangeMarker: RangeMarker, override val originalContent: String) : AnchoredDiffChunk(rangeMarker) {
    override fun getAdjustedAnchorForLines(
      originalLineStart: Int,
      originalLineCount: Int,
      newLineStart: Int,
      newLineCount: Int,
    ): AnchoredDiffChunk {
      val document = rangeMarker.document
      // With committed chunk, we want to find the result of these changes on the real document content.  We will extract out the line range
      // given to take the lines in the real document.
      val documentRange = rangeMarker.textRange
      val newDocumentStartLineNumber = document.getLineNumber(documentRange.startOffset) + newLineStart
      val newDocumentStartOffset = document.getLineStartOffset(newDocumentStartLineNumber)
      val endLine = newDocumentStartLineNumber + newLineCount
      val newDocumentEndOffset = if (endLine < document.lineCount) {
        document.getLineStartOffset(endLine)
      }
      else {
        document.getLineEndOffset(endLine - 1)
      }
      // The document range is located with the new-side line numbers, because a committed document
      // already shows the new text. The stored text comes from the original side. UncommittedChunk
      // does the reverse.
      val newRange = document.createRangeMarker(newDocumentStartOffset, newDocumentEndOffset)

      // In this case, our original text required knowledge of the lines from the original content.
      val newContent = originalContentLines.drop(originalLineStart).take(originalLineCount).joinToString("")

      // The returned chunk has its own marker. This chunk is not disposed by the call.
      return CommittedChunk(newRange, newContent)
    }

    override fun getAdjustedAnchorInSingleLine(
      originalLineStart: Int,
      originalLineOffsetStart: Int,
      originalLineOffsetLength: Int,
      newLineStart: Int,
      newLineOffsetStart: Int,
      newLineOffsetLength: Int,
    ): AnchoredDiffChunk {
      val document = rangeMarker.document

      // With committed chunk, we want to find the result of these changes on the real document content.  We will extract out the contents
      // of the single change and use that directly as the new content.
      val suggestionChunkRange = rangeMarker.textRange
      val lineStartOffset = document.getLineStartOffset(document.getLineNumber(suggestionChunkRange.startOffset) + newLineStart)
      val newRangeStartOffset = lineStartOffset + newLineOffsetStart
      val newRangeEndOffset = lineStartOffset + newLineOffsetStart + newLineOffsetLength
      val newRange = document.createRangeMarker(newRangeStartOffset, newRangeEndOffset)

      // In this case, our original text required knowledge of the lines from the original content.
      val newContent = originalContentLines[originalLineStart].substring(originalLineOffsetStart, originalLineOffsetStart + originalLineOffsetLength)

      return CommittedChunk(newRange, newContent)
    }

    override fun createCopyWithNewRange(startOffset: Int, endOffset: Int): AnchoredDiffChunk {
      val document = rangeMarker.document
      val oldRange = rangeMarker.textRange
      val newRangeMarker = document.createRangeMarker(startOffset, endOffset)
      val prefixText = document.getText(TextRange(startOffset, oldRange.startOffset))
      val suffixText = document.getText(TextRange(oldRange.endOffset, endOffset))
      // The stored original text is widened with the current document text around it, which is the
      // same on both sides outside the chunk.
      return CommittedChunk(newRangeMarker, prefixText + originalContent + suffixText)
    }

    /**
     * Read inside a read action on each access, so the value follows later edits within the
     * marker's range.
     */
    override val newContent: String
      get() = runReadAction { rangeMarker.document.getText(rangeMarker.textRange) }
  }

  // Represents a change that has not been applied to the document.  Its [newContent] will be snapshot at creation time and this will
  // not be adjusted due to application of other uncommitted changes.
  private class UncommittedChunk(rangeMarker: RangeMarker, override val newContent: String) : AnchoredDiffChunk(rangeMarker) {

    override fun getAdjustedAnchorForLines(
      originalLineStart: Int,
      originalLineCount: Int,
      newLineStart: Int,
      newLineCount: Int,
    ): AnchoredDiffChunk {
      val document = rangeMarker.document
      // With uncommitted chunk, we want to find the result of these changes on the recorded suggestion contents.  We will extract out the
      // line range given to take the lines from the suggestion.
      val suggestionChunkRange = rangeMarker.textRange
      val newSuggestionStartLineNumber = document.getLineNumber(suggestionChunkRange.startOffset) + originalLineStart
      val newSuggestionStartOffset = document.getLineStartOffset(newSuggestionStartLineNumber)
      val endLine = newSuggestionStartLineNumber + originalLineCount
      val newSuggestionEndOffset = if (endLine < document.lineCount) {
        document.getLineStartOffset(endLine)
      }
      else {
        document.getLineEndOffset(endLine - 1)
      }
      // The document range is located with the original-side line numbers, because an uncommitted
      // document still shows the original text. The stored text comes from newContentLines.
      val newRange = document.createRangeMarker(newSuggestionStartOffset, newSuggestionEndOffset)

      // In this case, our line range may include moved content from the original text, so we need to perform an offset adjustment.
      val newContent = newContentLines.drop(newLineStart).take(newLineCount).joinToString("")

      return UncommittedChunk(newRange, newContent)
    }

    override fun getAdjustedAnchorInSingleLine(
      originalLineStart: Int,
      originalLineOffsetStart: Int,
      originalLineOffsetLength: Int,
      newLineStart: Int,
      newLineOffsetStart: Int,
      newLineOffsetLength: Int,
    ): AnchoredDiffChunk {
      val document = rangeMarker.document

      // With uncommitted chunk, we want to find the result of these changes on the recorded suggestion contents.  We will extract out the
      // contents of the single change and use that directly as the new content.
      val suggestionChunkRange = rangeMarker.textRange
      val lineStartOffset = document.getLineStartOffset(document.getLineNumber(suggestionChunkRange.startOffset) + originalLineStart)
      val newOriginalRangeStartOffset = lineStartOffset + originalLineOffsetStart
      val newOriginalRangeEndOffset = lineStartOffset + originalLineOffsetStart + originalLineOffsetLength
      val newOriginalRange = document.createRangeMarker(newOriginalRangeStartOffset, newOriginalRangeEndOffset)

      // In this case, our line range may include moved content from the original text, so we need to perform an offset adjustment.
      val newContent = newContentLines[newLineStart].substring(newLineOffsetStart, newLineOffsetStart + newLineOffsetLength)

      return UncommittedChunk(newOriginalRange, newContent)
    }

    override fun createCopyWithNewRange(startOffset: Int, endOffset: Int): AnchoredDiffChunk {
      val document = rangeMarker.document
      val oldRange = rangeMarker.textRange
      val newRangeMarker = document.createRangeMarker(startOffset, endOffset)
      val prefixText = document.getText(TextRange(startOffset, oldRange.startOffset))
      val suffixText = document.getText(TextRange(oldRange.endOffset, endOffset))
      // The stored new text is widened with the current document text around it, which is the same
      // on both sides outside the chunk.
      return UncommittedChunk(newRangeMarker, prefixText + newContent + suffixText)
    }

    override val originalContent: String
      get() {
        return rangeMarker.document.getText(rangeMarker.textRange)
      }
  }
}
