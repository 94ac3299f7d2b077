package com.google.tools.intellij.aiplugin.recitation

import com.google.api.services.cloudcode_pa.v1internal.model.Citation
import com.google.api.services.cloudcode_pa.v1internal.model.PromptCitation

/** Generated code the user accepted, with the citations within it (indexes relative to [content]). */
data class AcceptedSuggestion(
  val content: String,
  val citations: MutableList<Citation> = mutableListOf(),
  val promptCitations: MutableList<PromptCitation> = mutableListOf(),
)
