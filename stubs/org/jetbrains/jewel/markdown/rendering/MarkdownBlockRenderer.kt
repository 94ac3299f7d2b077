// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the renderers that draw Markdown blocks with Compose foundation.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import org.jetbrains.jewel.markdown.InlineMarkdown
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

interface MarkdownBlockRenderer {
  val rootStyling: MarkdownStyling

  @Composable
  fun render(blocks: List<MarkdownBlock>, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier)

  @Composable
  fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier)
}

/** Draws each kind of block; subclasses override the kinds they draw differently. */
open class DefaultMarkdownBlockRenderer(override val rootStyling: MarkdownStyling) : MarkdownBlockRenderer {

  @Composable
  override fun render(blocks: List<MarkdownBlock>, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) {
      for (block in blocks) render(block, enabled, onUrlClick, onTextClick, Modifier)
    }
  }

  @Composable
  override fun render(block: MarkdownBlock, enabled: Boolean, onUrlClick: (String) -> Unit, onTextClick: () -> Unit, modifier: Modifier) {
    when (block) {
      is MarkdownBlock.Paragraph -> render(block, rootStyling.paragraph, enabled, onUrlClick, onTextClick, modifier)
      is MarkdownBlock.Heading -> render(block, rootStyling.heading, enabled, onUrlClick, onTextClick, modifier)
      is MarkdownBlock.BlockQuote -> render(block, rootStyling.blockQuote, enabled, onUrlClick, onTextClick, modifier)
      is MarkdownBlock.CodeBlock.FencedCodeBlock -> render(block, rootStyling.code.fenced, enabled, modifier)
      is MarkdownBlock.CodeBlock.IndentedCodeBlock -> render(block, rootStyling.code.indented, enabled, modifier)
      is MarkdownBlock.ListBlock -> render(block, rootStyling.list, enabled, onUrlClick, onTextClick, modifier)
      is MarkdownBlock.ListItem -> render(block.children, enabled, onUrlClick, onTextClick, modifier)
      is MarkdownBlock.ThematicBreak -> render(block, rootStyling.thematicBreak, modifier)
      is MarkdownBlock.HtmlBlock -> Text(block.content, modifier, style = rootStyling.paragraph.inlinesStyling.textStyle)
    }
  }

  @Composable
  open fun render(
    block: MarkdownBlock.Paragraph,
    styling: MarkdownStyling.Paragraph,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    InlineText(block.inlineContent, styling.inlinesStyling, enabled, onUrlClick, onTextClick, modifier)
  }

  @Composable
  open fun render(
    block: MarkdownBlock.Heading,
    styling: MarkdownStyling.Heading,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    // Heading levels outside 1 to 6 are clamped here, so a level of 0 uses the first style and a
    // level of 9 uses the last. Jewel's own renderer instead picks one style for each of the six
    // levels and throws on any other level.
    val level = styling.levels[(block.level - 1).coerceIn(0, styling.levels.lastIndex)]
    InlineText(block.inlineContent, level, enabled, onUrlClick, onTextClick, modifier.padding(styling.padding))
  }

  @Composable
  open fun render(
    block: MarkdownBlock.BlockQuote,
    styling: MarkdownStyling.BlockQuote,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    Row(modifier.height(IntrinsicSize.Min)) {
      Box(Modifier.width(styling.lineWidth).fillMaxHeight().background(styling.lineColor))
      Box(Modifier.padding(styling.padding)) { render(block.children, enabled, onUrlClick, onTextClick, Modifier) }
    }
  }

  @Composable
  open fun render(
    block: MarkdownBlock.ListBlock,
    styling: MarkdownStyling.List,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    Column(modifier.padding(start = styling.indent), verticalArrangement = Arrangement.spacedBy(styling.itemVerticalSpacing)) {
      block.children.forEachIndexed { index, item ->
        val bullet =
          when (block) {
            is MarkdownBlock.ListBlock.OrderedList -> "${block.startFrom + index}."
            is MarkdownBlock.ListBlock.UnorderedList -> "\u2022"
          }
        Row(horizontalArrangement = Arrangement.spacedBy(styling.bulletGap)) {
          Text(bullet, style = rootStyling.paragraph.inlinesStyling.textStyle)
          render(item.children, enabled, onUrlClick, onTextClick, Modifier)
        }
      }
    }
  }

  @Composable
  open fun render(block: MarkdownBlock.CodeBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced, enabled: Boolean, modifier: Modifier) {
    Column(
      modifier
        .fillMaxWidth()
        .background(styling.background, styling.shape)
        .border(styling.borderWidth, styling.borderColor, styling.shape)
        .padding(styling.padding)
    ) {
      val language = block.mimeType?.displayName().orEmpty()
      if (language.isNotEmpty()) Text(language, Modifier.padding(styling.infoPadding), style = styling.infoTextStyle)
      HorizontallyScrollableContainer { Text(block.content, style = styling.editorTextStyle) }
    }
  }

  @Composable
  open fun render(block: MarkdownBlock.CodeBlock.IndentedCodeBlock, styling: MarkdownStyling.Code.Indented, enabled: Boolean, modifier: Modifier) {
    HorizontallyScrollableContainer(modifier.fillMaxWidth().background(styling.background, styling.shape).padding(styling.padding)) {
      Text(block.content, style = styling.editorTextStyle)
    }
  }

  @Composable
  open fun render(block: MarkdownBlock.ThematicBreak, styling: MarkdownStyling.ThematicBreak, modifier: Modifier) {
    Box(modifier.padding(styling.padding).fillMaxWidth().height(styling.lineWidth).background(styling.lineColor))
  }

  @Composable
  private fun InlineText(
    content: List<InlineMarkdown>,
    styling: MarkdownStyling.InlinesStyling,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    val text = remember(content, styling, enabled) { renderInlines(content, styling, if (enabled) onUrlClick else null) }
    Text(
      text,
      modifier.clickable(remember { MutableInteractionSource() }, indication = null, enabled = enabled, onClick = onTextClick),
      style = styling.textStyle,
    )
  }

  /** Builds the styled text of inline content; links call [onUrlClick] when clicked. */
  open fun renderInlines(
    content: List<InlineMarkdown>,
    styling: MarkdownStyling.InlinesStyling,
    onUrlClick: ((String) -> Unit)?,
  ): AnnotatedString = buildAnnotatedString {
    fun append(items: List<InlineMarkdown>) {
      for (item in items) {
        when (item) {
          is InlineMarkdown.Text -> append(item.content)
          is InlineMarkdown.Code -> withStyle(styling.inlineCode) { append(item.content) }
          is InlineMarkdown.Emphasis -> withStyle(styling.emphasis) { append(item.children) }
          is InlineMarkdown.StrongEmphasis -> withStyle(styling.strongEmphasis) { append(item.children) }
          is InlineMarkdown.Link ->
            if (onUrlClick == null) withStyle(styling.link) { append(item.children) }
            else withLink(LinkAnnotation.Clickable(item.destination) { onUrlClick(item.destination) }) {
              withStyle(styling.link) { append(item.children) }
            }
          InlineMarkdown.HardLineBreak -> append('\n')
          InlineMarkdown.SoftLineBreak -> append(' ')
        }
      }
    }
    append(content)
  }
}
