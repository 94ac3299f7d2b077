package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import com.intellij.openapi.editor.colors.EditorColorsManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/** The mime type of unified diffs. */
val DIFF_MIMETYPE: MimeType = MimeType("text/x-diff")

/**
 * Highlights a unified diff for the diff blocks: the code colours come from [syntaxHighlighter]
 * (which reads the diff itself), then the diff is shown as [DiffParser] lays it out, each added
 * and removed line carrying the scheme's added/removed background.
 */
class DiffCodeHighlighter(private val syntaxHighlighter: CodeHighlighter) : CodeHighlighter {
  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> =
    syntaxHighlighter.highlight(code, mimeType).map { highlighted ->
      val styles = DiffStyleProvider.createDiffStyles(EditorColorsManager.getInstance().globalScheme)
      val output = DiffParser.parseDiffContent(highlighted)
      buildAnnotatedString {
        append(output.textToRender)
        val lines = output.textToRender.text.split('\n')
        var offset = 0
        lines.forEachIndexed { index, line ->
          when (index) {
            in output.insertedLines -> addStyle(styles.addedStyle, offset, offset + line.length)
            in output.deletedLines -> addStyle(styles.removedStyle, offset, offset + line.length)
          }
          offset += line.length + 1
        }
      }
    }
}
