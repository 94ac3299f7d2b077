// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the code highlighter used by its Markdown code blocks.
package org.jetbrains.jewel.foundation.code.highlighting

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.foundation.code.MimeType

/** Turns code into highlighted text; the flow may emit more than once as highlighting improves. */
interface CodeHighlighter {
  fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString>
}

/** The highlighter form that highlighter implementations in the IDE build against; it also takes a language name. */
interface CodeHighlighterCompat : CodeHighlighter {
  fun highlight(code: String, language: String): Flow<AnnotatedString> = highlight(code, MimeType(language))
}

/** Leaves code as it is. */
object NoOpCodeHighlighter : CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> = flowOf(AnnotatedString(code))
}

val LocalCodeHighlighter = staticCompositionLocalOf<CodeHighlighter> { NoOpCodeHighlighter }
