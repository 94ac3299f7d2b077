// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the processor that turns Markdown text into blocks.
package org.jetbrains.jewel.markdown.processing

import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownProcessorExtension

class MarkdownProcessor(
  val extensions: List<MarkdownProcessorExtension> = emptyList(),
  private val parser: MarkdownParser = MarkdownParser(),
) {
  /** Parses [rawMarkdown] and lets each extension rework the blocks in turn. */
  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> =
    extensions.fold(parser.parse(rawMarkdown)) { blocks, extension -> extension.process(blocks) }
}
