// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the Markdown composable.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * Parses and draws [markdown]. Some callers name the text markdownText; when given it is used instead.
 * [resetDefaultStyles] is accepted for callers that pass it; the stand-in has no inherited styles to reset.
 */
@Composable
fun Markdown(
  markdown: String = "",
  modifier: Modifier = Modifier,
  selectable: Boolean = false,
  enabled: Boolean = true,
  onUrlClick: ((String) -> Unit)? = {},
  onTextClick: (() -> Unit)? = {},
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  processor: MarkdownProcessor = remember { MarkdownProcessor() },
  blockRenderer: MarkdownBlockRenderer = remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) },
  resetDefaultStyles: Boolean = false,
  markdownText: String? = null,
) {
  val text = markdownText ?: markdown
  val blocks = remember(text, processor) { processor.processMarkdownDocument(text) }
  Markdown(blocks, text, modifier, enabled, selectable, onUrlClick = onUrlClick ?: {}, onTextClick = onTextClick ?: {}, styling = markdownStyling, blockRenderer = blockRenderer)
}

/** Draws already parsed [blocks] of [rawMarkdown]; an empty document draws nothing unless [renderEmptyDocument]. */
@Composable
fun Markdown(
  blocks: List<MarkdownBlock>,
  rawMarkdown: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  selectable: Boolean = false,
  renderEmptyDocument: Boolean = true,
  onUrlClick: (String) -> Unit = {},
  onTextClick: () -> Unit = {},
  styling: MarkdownStyling = JewelTheme.markdownStyling,
  blockRenderer: MarkdownBlockRenderer = remember(styling) { DefaultMarkdownBlockRenderer(styling) },
) {
  if (blocks.isEmpty() && !renderEmptyDocument) return
  if (selectable) SelectionContainer { blockRenderer.render(blocks, enabled, onUrlClick, onTextClick, modifier) }
  else blockRenderer.render(blocks, enabled, onUrlClick, onTextClick, modifier)
}
