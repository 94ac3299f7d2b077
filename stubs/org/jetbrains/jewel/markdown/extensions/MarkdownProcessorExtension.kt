// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): an extension of the Markdown processor.
package org.jetbrains.jewel.markdown.extensions

import org.jetbrains.jewel.markdown.MarkdownBlock

interface MarkdownProcessorExtension {
  /** Reworks the parsed blocks; the default leaves them as they are. */
  fun process(blocks: List<MarkdownBlock>): List<MarkdownBlock> = blocks
}
