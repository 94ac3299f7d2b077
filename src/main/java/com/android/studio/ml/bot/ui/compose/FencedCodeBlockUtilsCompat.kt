package com.android.studio.ml.bot.ui.compose

import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock

/** Builds the Markdown block of a code fence for code that is rendered on its own. */
object FencedCodeBlockUtilsCompat {
  fun getFencedCodeBlock(text: String, mimeType: MimeType?): MarkdownBlock.CodeBlock.FencedCodeBlock =
    MarkdownBlock.CodeBlock.FencedCodeBlock(text, mimeType)
}
