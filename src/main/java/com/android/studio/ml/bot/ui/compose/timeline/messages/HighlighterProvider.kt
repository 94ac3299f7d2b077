/*
 * Colours code with the IDE's own lexer. A mime type is turned into a file extension, the
 * extension into a file type, and that type's syntax highlighter splits the text into tokens. Each
 * token's last highlight key is looked up in the global colour scheme. Its foreground, bold and
 * italic settings then go on the token's range of the returned text, which is emitted as a
 * one-value flow.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import java.awt.Font
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

/** The code highlighter of answers' diff blocks: the IDE's lexer colours for the language the diff changes. */
object HighlighterProvider {
  fun getHighlighter(project: Project?, scope: CoroutineScope): CodeHighlighter = LexerCodeHighlighter(project)

  private class LexerCodeHighlighter(private val project: Project?) : CodeHighlighter {
    override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> {
      // This takes the subtype of the mime type's base and strips any x- prefix. For example,
      // text/kotlin gives kotlin, which is looked up as kt, and text/x-diff gives diff. Without a
      // mime type the code comes back unstyled.
      val extension = mimeType?.base()?.toString()?.substringAfter('/')?.removePrefix("x-") ?: return flowOf(AnnotatedString(code))
      val fileType = FileTypeManager.getInstance().getFileTypeByExtension(if (extension == "kotlin") "kt" else extension)
      // A file type with no syntax highlighter also yields the plain, unstyled text.
      val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(fileType, project, null) ?: return flowOf(AnnotatedString(code))
      val scheme = EditorColorsManager.getInstance().globalScheme
      val lexer = highlighter.highlightingLexer
      lexer.start(code)
      return flowOf(
        buildAnnotatedString {
          append(code)
          while (lexer.tokenType != null) {
            // Only the last key of a token's highlights is used. The scheme's attributes win over
            // the key's defaults, and a token with neither gets no style.
            highlighter.getTokenHighlights(lexer.tokenType).lastOrNull()?.let { key ->
              val attributes = scheme.getAttributes(key) ?: key.defaultAttributes
              if (attributes != null) {
                addStyle(
                  SpanStyle(
                    color = attributes.foregroundColor.toComposeColorOrUnspecified(),
                    fontWeight = if (attributes.fontType and Font.BOLD != 0) FontWeight.Bold else null,
                    fontStyle = if (attributes.fontType and Font.ITALIC != 0) FontStyle.Italic else null,
                  ),
                  lexer.tokenStart,
                  lexer.tokenEnd,
                )
              }
            }
            lexer.advance()
          }
        }
      )
    }
  }
}
