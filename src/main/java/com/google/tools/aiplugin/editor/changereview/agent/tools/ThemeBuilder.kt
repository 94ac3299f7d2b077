/*
 * Collects one theme of a review report as the model's tool calls arrive. Each call accepted
 * through dataReceiver appends one element and triggers onChange, and the string it returns is the
 * model's answer. build then copies the elements gathered so far into an immutable Theme.
 * Theme-level calls are refused, because receiveTheme keeps the interface default.
 */
package com.google.tools.aiplugin.editor.changereview.agent.tools

import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.model.StructuredDiffCoverage
import java.util.concurrent.CopyOnWriteArrayList

/** One theme of the report as the model writes it: text passages, diff chunks and fix suggestions in order. */
class ThemeBuilder(val id: String, val title: String, val importance: ChangeReviewData.Importance, private val onChange: () -> Unit) {
  /**
   * Copy-on-write list, so build and the has checks read a snapshot while tools append.
   */
  private val elements = CopyOnWriteArrayList<ChangeReviewData.ThemeElement>()

  /**
   * Accepts text, diff chunks and suggestions.
   */
  val dataReceiver: StructuredReviewToolReceiver =
    object : StructuredReviewToolReceiver {
      override fun receiveText(text: String) = add(ChangeReviewData.ThemeTextElement(nextId(), text), "Text added to the theme.")

      override fun receiveDiff(coverage: StructuredDiffCoverage, filePath: String, chunkIndex: Int): String {
        // A path that coverage cannot resolve adds nothing and gives the model an error naming the
        // path as it sent it.
        val path = coverage.resolvePath(filePath) ?: return "Error: No chunks for file: $filePath"
        val result = coverage.markUsed(path, chunkIndex)
        // A marking result starting with "Error" is passed back unchanged and adds no element;
        // otherwise that same result becomes the model's answer.
        if (result.startsWith("Error")) return result
        // Stores the resolved path, not the one the model sent, along with the chunk's text.
        return add(ChangeReviewData.ThemeSnippetElement(nextId(), path, chunkIndex, coverage.getChunk(path, chunkIndex).toString()), result)
      }

      override fun receiveSuggestion(description: String, fixPrompt: String) =
        add(ChangeReviewData.ThemeSnippetSuggestionElement(nextId(), description, fixPrompt), "Suggestion added to the theme.")
    }

  /**
   * Ids are the theme id plus the element count: theme "t1" holding 2 elements gives "t1.2". They
   * stay unique because elements are only ever appended.
   */
  private fun nextId() = "$id.${elements.size}"

  private fun add(element: ChangeReviewData.ThemeElement, answer: String): String {
    // Appends before onChange runs, so the listener already sees the new element.
    elements += element
    onChange()
    return answer
  }

  fun hasElements() = elements.isNotEmpty()

  fun hasTextElements() = elements.any { it is ChangeReviewData.ThemeTextElement }

  fun hasCodeElements() = elements.any { it is ChangeReviewData.ThemeSnippetElement }

  /**
   * elements.toList() copies the list, so later additions do not change a Theme that was already
   * built.
   */
  fun build() = ChangeReviewData.Theme(id, title, importance, elements.toList())
}
