package com.google.studiobot.controller

import com.google.studiobot.ui.EMPTY_ON_URL_CLICK
import com.google.studiobot.ui.MarkdownUiState

/** Turns markdown text into a [MarkdownUiState]; null or blank text gives null. */
class MarkdownUiStateMapper(private val processorService: MarkdownProcessorService) {
  fun map(text: String?, onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK): MarkdownUiState? {
    if (text.isNullOrBlank()) return null
    return MarkdownUiState(rawMarkdown = text, blocks = processorService.process(text), onUrlClick = onUrlClick)
  }
}
