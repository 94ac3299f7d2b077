// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the parsed Markdown document model (blocks and inline content).
package org.jetbrains.jewel.markdown

import org.jetbrains.jewel.foundation.code.MimeType

/**
 * Jewel's MarkdownBlock also allows custom blocks from extensions; this one has none.
 */
sealed interface MarkdownBlock {
  data class Paragraph(val inlineContent: List<InlineMarkdown>) : MarkdownBlock

  data class Heading(val inlineContent: List<InlineMarkdown>, val level: Int) : MarkdownBlock

  data class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  sealed interface CodeBlock : MarkdownBlock {
    val content: String

    data class IndentedCodeBlock(override val content: String) : CodeBlock

    data class FencedCodeBlock(override val content: String, val mimeType: MimeType?) : CodeBlock
  }

  sealed interface ListBlock : MarkdownBlock {
    val children: List<ListItem>

    data class OrderedList(override val children: List<ListItem>, val startFrom: Int) : ListBlock

    data class UnorderedList(override val children: List<ListItem>, val marker: String) : ListBlock
  }

  data class ListItem(val children: List<MarkdownBlock>) : MarkdownBlock

  data object ThematicBreak : MarkdownBlock

  data class HtmlBlock(val content: String) : MarkdownBlock
}

/** Inline content of paragraphs and headings. */
sealed interface InlineMarkdown {
  /**
   * Jewel's InlineMarkdown also has image and inline HTML kinds; this one has neither.
   */
  data class Text(val content: String) : InlineMarkdown

  data class Code(val content: String) : InlineMarkdown

  data class Emphasis(val children: List<InlineMarkdown>) : InlineMarkdown

  data class StrongEmphasis(val children: List<InlineMarkdown>) : InlineMarkdown

  data class Link(val destination: String, val title: String?, val children: List<InlineMarkdown>) : InlineMarkdown

  data object HardLineBreak : InlineMarkdown

  data object SoftLineBreak : InlineMarkdown
}
