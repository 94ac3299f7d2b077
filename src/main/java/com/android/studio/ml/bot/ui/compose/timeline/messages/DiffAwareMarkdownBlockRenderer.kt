/*
 * Renders answer markdown with the library's default renderer, except that fenced blocks tagged as
 * diffs go to the formatted diff block along with the project provider.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Draws an answer's markdown, with its fenced `diff` blocks as formatted diffs ([FormattedDiffCodeBlock]). */
class DiffAwareMarkdownBlockRenderer(styling: MarkdownStyling, private val projectProvider: ProjectProvider) : DefaultMarkdownBlockRenderer(styling) {
  @Composable
  override fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    // The check compares display names. A block with no mime type gives null, which never matches,
    // so it gets default rendering.
    if (block.mimeType?.displayName() == DIFF_MIMETYPE.displayName()) FormattedDiffCodeBlock(block, styling, projectProvider, modifier)
    else super.render(block, styling, enabled, modifier)
  }
}
