package com.google.tools.aiplugin.editor.changereview.model

import kotlinx.serialization.Serializable

/** A generated review report: a summary of the change and its themes, each told in text, diff chunks and fix suggestions. */
@Serializable
data class ChangeReviewData(val summary: String, val themes: List<Theme>) {
  @Serializable
  enum class Importance { HIGH, MEDIUM, LOW }

  @Serializable
  data class Theme(val id: String, val title: String, val importance: Importance, val elements: List<ThemeElement>)

  @Serializable
  sealed interface ThemeElement {
    val id: String
  }

  @Serializable
  data class ThemeTextElement(override val id: String, val text: String) : ThemeElement

  /** Chunk [chunkIndex] of the diff of [filePath]. */
  @Serializable
  data class ThemeSnippetElement(override val id: String, val filePath: String, val chunkIndex: Int, val diff: String) : ThemeElement

  /** A problem found, with the instructions an agent follows to fix it. */
  @Serializable
  data class ThemeSnippetSuggestionElement(override val id: String, val description: String, val fixPrompt: String) : ThemeElement
}
