package com.google.studiobot.ui

import org.jetbrains.jewel.markdown.MarkdownBlock

/** A click on a link that does nothing. */
val EMPTY_ON_URL_CLICK: (String) -> Unit = {}

/** Markdown already parsed into blocks, with what a click on a link does and icons for link targets. */
data class MarkdownUiState(
  val rawMarkdown: String,
  val blocks: List<MarkdownBlock>,
  val onUrlClick: (String) -> Unit = EMPTY_ON_URL_CLICK,
  val iconsByDestination: Map<String, Any> = emptyMap(),
)
