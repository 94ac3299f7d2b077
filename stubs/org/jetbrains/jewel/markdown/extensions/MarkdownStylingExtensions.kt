// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the Markdown styling of the current theme (`JewelTheme.markdownStyling`).
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

val JewelTheme.Companion.markdownStyling: MarkdownStyling
  /**
   * Builds a new styling on every read, from fixed colours and from sizes scaled off the default
   * text size; Jewel returns the styling its Markdown theme provides.
   */
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    // Text colour is left unspecified so that it follows LocalContentColor (theme text colour by default).
    val text = defaultTextStyle.copy(color = Color.Unspecified)
    val codeBackground = if (dark) Color(0xFF1E1F22) else Color(0xFFF7F8FA)
    fun inlines(size: Float = text.fontSize.value, weight: FontWeight? = null) =
      MarkdownStyling.InlinesStyling(
        textStyle = text.copy(fontSize = size.sp, lineHeight = (size * 1.4f).sp, fontWeight = weight),
        inlineCode = SpanStyle(fontFamily = FontFamily.Monospace, background = if (dark) Color(0xFF393B40) else Color(0xFFEBECF0)),
        link = SpanStyle(color = if (dark) Color(0xFF548AF7) else Color(0xFF2E55A3), textDecoration = TextDecoration.Underline),
        emphasis = SpanStyle(fontStyle = FontStyle.Italic),
        strongEmphasis = SpanStyle(fontWeight = FontWeight.Bold),
      )
    val base = text.fontSize.value
    return MarkdownStyling(
      blockVerticalSpacing = 8.dp,
      paragraph = MarkdownStyling.Paragraph(inlines()),
      heading =
        MarkdownStyling.Heading(
          listOf(2f, 1.5f, 1.25f, 1f, 0.875f, 0.85f).map { inlines(base * it, FontWeight.SemiBold) },
          PaddingValues(top = 4.dp, bottom = 2.dp),
        ),
      blockQuote = MarkdownStyling.BlockQuote(PaddingValues(start = 12.dp), 3.dp, globalColors.borders.normal, globalColors.text.info),
      code =
        MarkdownStyling.Code(
          MarkdownStyling.Code.Indented(editorTextStyle, PaddingValues(8.dp), RoundedCornerShape(4.dp), codeBackground),
          MarkdownStyling.Code.Fenced(
            editorTextStyle = editorTextStyle,
            padding = PaddingValues(8.dp),
            shape = RoundedCornerShape(4.dp),
            background = codeBackground,
            borderWidth = 1.dp,
            borderColor = globalColors.borders.normal,
            infoTextStyle = text.copy(color = globalColors.text.info, fontSize = (base - 1).sp),
            infoPadding = PaddingValues(bottom = 4.dp),
          ),
        ),
      list = MarkdownStyling.List(bulletGap = 6.dp, itemVerticalSpacing = 4.dp, indent = 8.dp),
      thematicBreak = MarkdownStyling.ThematicBreak(PaddingValues(vertical = 4.dp), 1.dp, globalColors.borders.normal),
    )
  }
