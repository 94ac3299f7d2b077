// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the styling of rendered Markdown.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: Paragraph,
  val heading: Heading,
  val blockQuote: BlockQuote,
  val code: Code,
  val list: List,
  val thematicBreak: ThematicBreak,
) {
  class InlinesStyling(
    val textStyle: TextStyle,
    val inlineCode: SpanStyle,
    val link: SpanStyle,
    val emphasis: SpanStyle,
    val strongEmphasis: SpanStyle,
  )

  class Paragraph(val inlinesStyling: InlinesStyling)

  /** Inline styles of heading levels 1 to 6, in order. */
  class Heading(val levels: kotlin.collections.List<InlinesStyling>, val padding: PaddingValues)

  /**
   * The stub renderer never reads textColor, so quoted text keeps the paragraph colour. Jewel's
   * renderer applies textColor to the quote's content.
   */
  class BlockQuote(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color, val textColor: Color)

  class Code(val indented: Indented, val fenced: Fenced) {
    class Indented(val editorTextStyle: TextStyle, val padding: PaddingValues, val shape: Shape, val background: Color)

    class Fenced(
      val editorTextStyle: TextStyle,
      val padding: PaddingValues,
      val shape: Shape,
      val background: Color,
      val borderWidth: Dp,
      val borderColor: Color,
      val infoTextStyle: TextStyle,
      val infoPadding: PaddingValues,
    )
  }

  class List(val bulletGap: Dp, val itemVerticalSpacing: Dp, val indent: Dp)

  class ThematicBreak(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)
}
