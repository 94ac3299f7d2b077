package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.UserLogStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project

/**
 * A helper class for providing code symbols (variable names, class names, etc.) to a UI's
 * auto-completion mechanism.
 *
 * @param prefix words that match this prefix will be returned
 * @param max returns a maximum of this many words
 */
class SymbolSearcher(private val prefix: String, private val max: Int = 100) {

  // Using a `LinkedHashSet` to retain words order.
  private val words: MutableSet<String> = LinkedHashSet<String>(max)

  /** Returns all matched words collected so far from text or a conversation */
  fun getSymbols() = words.toList()

  /**
   * Matches words from the given `text` and adds them to the list of matched symbols.
   *
   * @param backwards If true, the given `text` is scanned from end to beginning. Otherwise, it is
   *   scanned from beginning to end.
   */
  fun addMatchesFromText(text: String, backwards: Boolean): SymbolSearcher {
    if (text.isEmpty()) {
      return this
    }
    if (backwards) {
      addBackwards(text)
    } else {
      addForwards(text)
    }
    return this
  }

  /**
   * Scans the currently opened editor for words and adds them to the list of matched symbols. The
   * caret position in the active editor is used as an anchor: words before the caret are added
   * first, then words after it if the maximum has not been reached yet.
   *
   * Nothing is scanned if the maximum has already been reached.
   *
   * @param project Project instance for getting the currently active editor.
   */
  suspend fun addMatchesFromCurrentEditor(project: Project): SymbolSearcher {
    // Max is checked only here and between the two passes; a single pass is not capped, so the
    // result can exceed max.
    if (words.size < max) {
      // The editor's document and caret must be read inside a read action.
      readAction {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor
        if (editor != null) {
          val text: CharSequence =
            editor.document.immutableCharSequence // Doesn't allocate a String.
          val caretOffset = editor.caretModel.offset
          // lastIndexOf from the caret also finds a word starting at the caret; the forward pass
          // may find it again and the set drops the repeat. Words nearest the caret rank first.
          addBackwards(text, caretOffset) // Adds words to the left of the caret.
          if (words.size < max) {
            addForwards(text, caretOffset) // Adds more words, but only if needed.
          }
        }
      }
    }
    return this
  }

  private fun addForwards(text: CharSequence, startOffset: Int = 0) {
    if (text.isEmpty()) {
      return
    }
    var start = startOffset
    while (true) {
      // Find next instance of prefix case-insensitively.
      start = text.indexOf(prefix, startIndex = start, ignoreCase = true)
      if (start == -1) break
      // Avoid partial matches on usages containing the prefix.
      // Example: if prefix is "s", avoid matches on "thrust"
      if (start <= 0 || !Character.isJavaIdentifierPart(text[start - 1])) {
        // Find end of word after the prefix.
        var end = start + prefix.length
        // Example: prefix "str" in "val s = StringBuilder()" yields "StringBuilder"; the word
        // keeps the text's case, and a word equal to the prefix alone is skipped.
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        if (end - start > prefix.length) {
          // Avoid duplicates of earlier text.
          words.add(text.subSequence(start, end).toString()) // Allocates a String
        }
      }
      // Advancing by one is enough: later hits inside the word just taken fail the
      // preceding-character check. It also keeps an empty prefix from matching the same index
      // forever.
      start++ // Move on to next search location.
    }
  }

  /**
   * Matches are added from startOffset toward the beginning, so later text ranks first in the set.
   */
  private fun addBackwards(text: CharSequence, startOffset: Int = text.length) {
    if (text.isEmpty()) {
      return
    }
    var start = startOffset
    do {
      // Find next instance of prefix case-insensitively.
      start = text.lastIndexOf(prefix, startIndex = start, ignoreCase = true)
      if (start == -1) break
      // Avoid partial matches on usages containing the prefix.
      // Example: if prefix is "s", avoid matches on "thrust"
      if (start <= 0 || !Character.isJavaIdentifierPart(text[start - 1])) {
        // Find end of word after the prefix.
        var end = start + prefix.length
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        if (end - start > prefix.length) {
          words.add(text.subSequence(start, end).toString())
        }
      }
      start--
    } while (start >= 0)
  }

  /** Collects symbols from the last steps of the conversation and adds them to the known list. */
  fun addMatchesFromTrajectory(
    trajectory: Trajectory?,
    markdownSymbolsOnly: Boolean = false,
    lastStepCount: Int = 3,
  ): SymbolSearcher {
    val steps = trajectory?.timelineSteps
    if (steps != null) {
      collectFromSteps(steps, markdownSymbolsOnly, lastStepCount)
    }
    return this
  }

  private fun collectFromSteps(
    steps: List<Step>,
    markdownSymbolsOnly: Boolean,
    lastStepCount: Int,
  ) {
    // Example: 10 steps with lastStepCount 3 scans indices 9, 8, 7, newest first; with fewer steps
    // than lastStepCount, all are scanned.
    val firstStepIdx = maxOf(0, steps.size - lastStepCount)
    for (idx in steps.lastIndex downTo firstStepIdx) {
      val step = steps[idx]
      extractWordsFromStep(step, markdownSymbolsOnly)
      // Stop once enough words were collected.
      if (words.size >= max) return
    }
  }

  private fun extractWordsFromStep(step: Step, markdownSymbolsOnly: Boolean) {
    when (step) {
      is ModelResponseStep -> {
        step.text?.let { text -> addBackwards(text) }
      }

      is UserQueryStep -> {
        addBackwards(step.text)
        if (markdownSymbolsOnly) {
          // Reversed so the last attached reference ranks first, like the backward text scan.
          step.payloads
            .filterIsInstance<UserQueryStep.UserQueryPayload.Reference>()
            .asReversed()
            .forEach { ref ->
              addBackwards(ref.shortName)
              if (ref.detailedName.isNotBlank()) {
                addBackwards(ref.detailedName)
              }
            }
        }
      }

      is UserLogStep -> {
        if (!markdownSymbolsOnly) {
          addBackwards(step.text)
        }
      }

      is ToolCallStep -> {
        // A sub-agent's trajectory is scanned in full, recursing into nested sub-agents; the max
        // check there ends only that nested scan, and the outer loop checks again.
        val payload = step.payload
        if (payload is SubAgentPayload) {
          payload.trajectory?.let { trajectory ->
            collectFromSteps(trajectory.timelineSteps, markdownSymbolsOnly, trajectory.timelineSteps.size)
          }
        }
      }
    }
  }
}
