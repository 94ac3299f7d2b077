package com.google.studiobot.ui.components.markdown

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/**
 * Draws the timeline's markdown: fenced code in a box with its language and a Copy button that
 * hands the code to [onCopyCode]; everything else as Jewel draws it.
 */
class V2CustomMarkdownBlockRenderer(
  markdownStyling: MarkdownStyling,
  val iconsByDestination: Map<String, Any>,
  var onCopyCode: ((code: String, language: String) -> Unit)?,
) : DefaultMarkdownBlockRenderer(markdownStyling) {
  @Composable
  override fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    val copy = onCopyCode
    StandaloneCodeBlockWithActions(
      code = block.content,
      mimeType = block.mimeType,
      styling = styling,
      modifier = modifier,
      onCopy = copy?.let { { it(block.content, block.mimeType?.base()?.displayName() ?: "") } },
    )
  }
}
