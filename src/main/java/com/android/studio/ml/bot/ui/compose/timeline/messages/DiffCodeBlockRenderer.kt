/*
 * Renders a diff code block as syntax-highlighted text with coloured backgrounds for added and
 * removed lines, squiggly marks for hidden lines, and a colour-preview gutter. The block's content
 * is highlighted asynchronously. The diffParser then turns it into display text plus inserted,
 * deleted and hidden line indices, and applyDiffStyles adds the line span styles. Each text layout
 * result is stored in state. An effect turns that layout into rectangles that are painted behind
 * the text, so the backgrounds follow every relayout.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.google.aiplugin.primitives.extractColorsFromText
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

/**
 * The parser, style provider, drawing utilities and colour scheme are parameters with singleton
 * defaults, so callers can swap them in.
 */
@Composable
internal fun FormattedDiffCodeBlock(
  block: MarkdownBlock.CodeBlock,
  styling: MarkdownStyling.Code.Fenced,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  colorScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme,
  contentPadding: PaddingValues = StudioBotComposeUi.Timeline.History.Message.BotResponse.CodeChunk.padding,
  diffParser: DiffParser = DiffParser,
  styleProvider: DiffStyleProvider = DiffStyleProvider,
  drawingUtils: DiffDrawingUtils = DiffDrawingUtils,
) {
  val diffStyles = remember(colorScheme) { styleProvider.createDiffStyles(colorScheme) }
  val scope = rememberCoroutineScope()
  val project = projectProvider.project
  val highlighter = remember(project, scope) { HighlighterProvider.getHighlighter(project, scope) }
  // Until the highlighter emits, the state holds the raw content as an unstyled string, so the
  // first frames show plain text. The language is inferred once per content, and TEXT is used when
  // inference returns null.
  val highlightedDiffWithBaseLanguage by highlighter
    .highlight(
      block.content,
      remember(block.content) { inferLanguageMimeTypeFromDiff(block.content) } ?: MimeType.Known.TEXT,
    )
    .collectAsState(AnnotatedString(block.content))

  // Parsing runs again on each new highlighted string, so the diff output keeps the highlighting
  // spans.
  val renderOutput =
    remember(highlightedDiffWithBaseLanguage) { diffParser.parseDiffContent(highlightedDiffWithBaseLanguage) }
  val textToRender = remember(renderOutput, diffStyles) { applyDiffStyles(renderOutput, diffStyles) }

  val insertedLines = renderOutput.insertedLines
  val deletedLines = renderOutput.deletedLines
  val hiddenLines = renderOutput.hiddenLines

  // These rectangles are held in state so that drawBehind redraws when they change. They stay
  // empty until the first layout arrives.
  var plusMinusLinesRects by remember { mutableStateOf<List<Pair<Rect, Color>>>(emptyList()) }
  var squigglyLinesRects by remember { mutableStateOf<List<Rect>>(emptyList()) }

  val colors = remember(textToRender.text) { extractColorsFromText(textToRender.text) }
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  val density = LocalDensity.current
  val cornerRadius = with(density) { drawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() }
  val colorPreviewsState = drawingUtils.rememberColorPreviewsState(textLayoutResult, colors, contentPadding)

  var containerWidthPx by remember { mutableIntStateOf(0) }

  // Restarts when the line sets or styles change. collectLatest drops an unfinished computation
  // when a newer layout arrives. A null layout, which happens before the first onTextLayout, is
  // skipped.
  LaunchedEffect(insertedLines, deletedLines, diffStyles, hiddenLines) {
    snapshotFlow { textLayoutResult }
      .collectLatest { layoutResult ->
        if (layoutResult != null) {
          plusMinusLinesRects =
            drawingUtils.createPlusMinusRects(layoutResult, insertedLines, deletedLines, diffStyles)
          squigglyLinesRects = drawingUtils.createSquigglyRects(layoutResult, hiddenLines)
        }
      }
  }
  Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

    ColorGutter({ colorPreviewsState.value }, CornerRadius(cornerRadius))

    // The measured width is fed back as the text's minimum width. This lets line backgrounds span
    // the visible area even when every line is shorter.
    HorizontallyScrollableContainer(
      modifier =
        Modifier.weight(1f).onSizeChanged { size -> // Get container's size in pixels
          containerWidthPx = size.width
        }
    ) {
      // On the first pass containerWidthPx is 0, so the minimum is 0dp until onSizeChanged
      // triggers a recomposition.
      val textFieldWidthDp = with(LocalDensity.current) { containerWidthPx.toDp() } // Convert width to dp
      val textStyle = styling.editorTextStyle

      Text(
        text = textToRender,
        modifier =
          Modifier.widthIn(min = textFieldWidthDp)
            .padding(contentPadding)
            .drawBehind {
              // Drawing behind the text keeps the diff backgrounds under the glyphs, sized to the
              // padded text area.
              drawingUtils.drawDiffBackground(this, plusMinusLinesRects, squigglyLinesRects, size)
            }
            .pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
        style = textStyle,
        onTextLayout = { result -> textLayoutResult = result },
      )
    }
  }
}

/**
 * Line indices refer to the lines of renderOutput.textToRender. Spans are added on top of its
 * existing highlighting, with added-line spans first and removed-line spans second.
 */
private fun applyDiffStyles(renderOutput: DiffRenderOutput, styles: DiffStyles): AnnotatedString =
  buildAnnotatedString {
    append(renderOutput.textToRender)
    val lines = renderOutput.textToRender.text.lines()

    // Apply styles to added lines
    renderOutput.insertedLines.forEach { lineIndex ->
      addDiffLineWithStyle(this, lines, lineIndex, styles.addedStyle)
    }

    // Apply styles to removed lines
    renderOutput.deletedLines.forEach { lineIndex ->
      addDiffLineWithStyle(this, lines, lineIndex, styles.removedStyle)
    }
  }

private fun addDiffLineWithStyle(
  builder: AnnotatedString.Builder,
  lines: List<String>,
  lineIndex: Int,
  style: SpanStyle,
) {
  // Indices past the last line are silently ignored.
  if (lineIndex < lines.size) {
    // The offset is the sum of the preceding line lengths plus one newline each. For example, with
    // lines ["ab","c","def"], index 2 starts at (2+1)+(1+1)=5 and ends at 8, so the trailing
    // newline is not styled.
    val lineStart = lines.take(lineIndex).sumOf { it.length + 1 }
    val lineEnd = lineStart + lines[lineIndex].length
    builder.addStyle(style, lineStart, lineEnd)
  }
}
