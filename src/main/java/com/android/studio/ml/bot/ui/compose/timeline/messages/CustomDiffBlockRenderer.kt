/*
 * Renders markdown fenced code blocks as highlighted diffs and passes every other block to the
 * default renderer. The content is highlighted asynchronously, and the header line is dropped for
 * new files. Added and removed lines are found by matching span background colours, and
 * hidden-line runs by a marker line. Once the text has been laid out and the column measured,
 * those line regions become full-width rectangles and wavy paths drawn behind the text. The layout
 * result and width are kept in state, so the drawing data is rebuilt after the first layout and on
 * each resize.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

import com.google.aiplugin.primitives.extractColorsFromText
import com.intellij.diff.tools.util.text.LineOffsetsUtil
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project

import kotlin.math.PI
import kotlin.math.sin

import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling
import org.jetbrains.jewel.ui.component.Text

/**
 * Block renderer for diff-formatted markdown; isNewFile controls header stripping, and
 * parentWidthPx sets the minimum width of each rendered row.
 */
class CustomDiffBlockRenderer(
  val isNewFile: Boolean,
  private val styling: MarkdownStyling,
  private val parentWidthPx: State<Int>,
  val project: Project? = null,
  val filePath: String? = null,
) : DefaultMarkdownBlockRenderer(styling) {

  /**
   * One highlighter per renderer, so every block rendered by this instance shares the same project
   * and file path for semantic highlighting.
   */
  private val highlighter =
    DiffCodeHighlighter(
      syntaxHighlighter = SemanticDiffHighlighter(project, filePath)
    )

  @Composable
  override fun render(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    // Routes through RenderBlock so fenced code blocks reach the diff rendering path below.
    RenderBlock(block, enabled, onUrlClick, onTextClick, modifier)
  }

  @Composable
  fun RenderBlock(
    block: MarkdownBlock,
    enabled: Boolean,
    onUrlClick: (String) -> Unit,
    onTextClick: () -> Unit,
    modifier: Modifier,
  ) {
    // Only fenced code blocks get diff rendering, using the fenced styling from the constructor;
    // all other block types use the inherited rendering.
    when (block) {
      is MarkdownBlock.CodeBlock.FencedCodeBlock ->
        render(block, styling.code.fenced, enabled, modifier)

      else -> super.render(block, enabled, onUrlClick, onTextClick, modifier)
    }
  }

  @Composable
  override fun render(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    RenderFencedCodeBlock(block, styling, enabled, modifier)
  }

  @Composable
  fun RenderFencedCodeBlock(
    block: MarkdownBlock.CodeBlock.FencedCodeBlock,
    styling: MarkdownStyling.Code.Fenced,
    enabled: Boolean,
    modifier: Modifier,
  ) {
    val colorScheme = EditorColorsManager.getInstance().globalScheme
    // Keyed on the block content, so a new highlighting flow starts only when the code text
    // changes, not on every recomposition.
    val highlightingFlow =
      remember(block.content) { highlighter.highlight(block.content, DIFF_MIMETYPE) }
    // Starts as the raw content, so the unhighlighted text is shown until the flow emits its first
    // highlighted value.
    val highlightedDiff: AnnotatedString by
      highlightingFlow.collectAsState(AnnotatedString(block.content))
    // For new files, everything up to the first newline is dropped and then leading and trailing
    // newlines are trimmed; for example "header\nline1\nline2\n" becomes "line1\nline2". Text with
    // no newline, or a subsequence that is not an AnnotatedString, is kept whole.
    val highlightedDiffDerivedState by remember(highlightedDiff) {
      derivedStateOf {
        highlightedDiff.let {
          if (isNewFile) {
            val firstNewLineIndex = it.text.indexOf("\n")
            if (firstNewLineIndex != -1) {
              (it.subSequence(firstNewLineIndex, it.length).trim { char -> char == '\n' } as? AnnotatedString)
                ?: it
            } else {
              it
            }
          } else {
            it
          }
        }
      }
    }
    // Maps span offsets of the highlighted diff to line numbers
    val lineOffsets =
      remember(highlightedDiffDerivedState.text) {
        LineOffsetsUtil.create(highlightedDiffDerivedState.text)
      }
    val removedStyle =
      remember {
        // If the scheme has no attributes for the key, empty attributes are used, which gives an
        // unspecified background below.
        val deletedAttrs =
          colorScheme.getAttributes(TextAttributesKey.find("DIFF_CONFLICT")) ?: TextAttributes()
        SpanStyle(
          background =
            deletedAttrs.backgroundColor.toComposeColorOrUnspecified().let {
              // The scheme colour is drawn at 40% alpha; an unspecified colour is kept unspecified
              // so region detection can recognise it.
              if (it != Color.Unspecified) it.copy(alpha = 0.4f) else Color.Unspecified
            }
        )
      }
    val addedStyle =
      remember {
        val insertedAttrs =
          colorScheme.getAttributes(TextAttributesKey.find("DIFF_INSERTED")) ?: TextAttributes()
        SpanStyle(
          background =
            insertedAttrs.backgroundColor.toComposeColorOrUnspecified().let {
              if (it != Color.Unspecified) it.copy(alpha = 0.4f) else Color.Unspecified
            }
        )
      }
    // Zero based line numbers
    val deletedRegions =
      remember(highlightedDiffDerivedState, lineOffsets, removedStyle.background) {
        // With an unspecified colour the result is empty, because comparing against Unspecified
        // would match every span that has no background.
        val bgColor = removedStyle.background
        if (bgColor == Color.Unspecified) {
          emptyList()
        } else {
          // Each span with the removed background contributes the zero-based line of its start
          // offset, so a span that covers several lines only records its first line before
          // grouping.
          highlightedDiffDerivedState.spanStyles
            .filter { it.item.background == bgColor }
            .map { lineOffsets.getLineNumber(it.start) }
            .groupToRegions()
        }
      }
    val insertedRegions =
      remember(highlightedDiffDerivedState, lineOffsets, addedStyle.background) {
        val bgColor = addedStyle.background
        if (bgColor == Color.Unspecified) {
          emptyList()
        } else {
          // Same detection as for deleted regions, using the added background colour.
          highlightedDiffDerivedState.spanStyles
            .filter { it.item.background == bgColor }
            .map { lineOffsets.getLineNumber(it.start) }
            .groupToRegions()
        }
      }

    val foldedRegions =
      remember(highlightedDiffDerivedState) {
        // A line counts as folded only if it equals the marker text exactly; the zero-based
        // indices of such lines are grouped like the diff regions.
        highlightedDiffDerivedState
          .lines()
          .mapIndexedNotNull { index, lineText ->
            if (lineText == "⋮ Hidden Lines") index else null
          }
          .groupToRegions()
      }

    val unstyledTextWithHiddenLinesRemoved =
      remember(highlightedDiffDerivedState) {
        // This text is what gets displayed and laid out, and the region line numbers are mapped
        // through its own line offsets further down.
        removeHiddenLinesTextAndBackgroundStyles(
          highlightedDiffDerivedState,
          addedStyle.background,
          removedStyle.background,
        )
      }

    val unstyledLineOffsets =
      remember(unstyledTextWithHiddenLinesRemoved.text) {
        LineOffsetsUtil.create(unstyledTextWithHiddenLinesRemoved.text)
      }

    // Stays 0 until the column is first measured, and the highlight computation yields nothing
    // while it is 0.
    var widthPx by remember { mutableFloatStateOf(0f) }
    val padding = PaddingValues(16.dp)
    val density = LocalDensity.current

    // Rectangles are drawn in the column's own coordinates, which start outside the padding, so
    // every text layout position is shifted down by this amount.
    val topPadding by
      remember(density) {
        derivedStateOf { with(density) { padding.calculateTopPadding().toPx() } }
      }
    // Null until the Text reports its first layout; storing it here triggers the highlight
    // computation.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }

    val colors =
      remember(unstyledTextWithHiddenLinesRemoved.text) {
        extractColorsFromText(unstyledTextWithHiddenLinesRemoved.text)
      }

    val cornerRadius =
      remember { with(density) { DiffDrawingUtils.COLOR_PREVIEW_CORNER_RADIUS_DP.toPx() } }
    // Fold wave height of 3dp; it also serves as the stroke's corner radius, which rounds the
    // joints between the short segments of the fold path.
    val amplitude = remember(density) { with(density) { 3.dp.toPx() } }
    val pathStrokeStyle =
      remember(density) {
        Stroke(
          width = with(density) { 1.dp.toPx() },
          cap = StrokeCap.Round,
          pathEffect = PathEffect.cornerPathEffect(radius = amplitude),
        )
      }

    val colorPreviews by DiffDrawingUtils.rememberColorPreviewsState(textLayoutResult, colors, padding)

    val lineHighlightsAndPaths =
      remember(
        textLayoutResult,
        widthPx,
        topPadding,
        insertedRegions,
        deletedRegions,
        foldedRegions,
        addedStyle.background,
        removedStyle.background,
        density,
        unstyledLineOffsets
      ) {
        // Without a layout result, or before the width is known, both lists are empty and nothing
        // is drawn behind the text.
        textLayoutResult?.let { layoutResult ->
          if (widthPx <= 0f) {
            return@remember Pair(emptyList<DiffHighlight>(), emptyList<Path>())
          }

          val insertedRects =
            insertedRegions.mapNotNull {
              // A region's first text line start and last text line end are converted to laid-out
              // line indices, so a wrapped source line still gets its full visual height.
              val startLineIndex = layoutResult.getLineForOffset(
                unstyledLineOffsets.getLineStart(it.first)
              )
              val endLineIndex = layoutResult.getLineForOffset(
                unstyledLineOffsets.getLineEnd(it.second)
              )
              // The rectangle spans from 0 to the measured width, so the highlight covers the
              // padding area too and not just the glyphs.
              layoutResult.getRectForLinesOrNull(
                  startLineIndex,
                  endLineIndex,
                )
                ?.let { rect ->
                  DiffHighlight(
                    Rect(
                      left = 0f,
                      top = rect.top + topPadding,
                      right = widthPx,
                      bottom = rect.bottom + topPadding,
                    ),
                    addedStyle.background,
                  )
                }
            }
          // Inserted rectangles come first in the list and are drawn first, so a removed rectangle
          // that overlaps one is painted on top.
          val highlightsToDraw =
            insertedRects +
              deletedRegions.mapNotNull {
                val startLineIndex = layoutResult.getLineForOffset(
                  unstyledLineOffsets.getLineStart(it.first)
                )
                val endLineIndex = layoutResult.getLineForOffset(
                  unstyledLineOffsets.getLineEnd(it.second)
                )
                layoutResult.getRectForLinesOrNull(startLineIndex, endLineIndex)?.let { rect ->
                  DiffHighlight(
                    Rect(
                      left = 0f,
                      top = rect.top + topPadding,
                      right = widthPx,
                      bottom = rect.bottom + topPadding,
                    ),
                    removedStyle.background,
                  )
                }
              }
          val calculatedPaths =
            foldedRegions.mapNotNull { foldedRegion ->
              val startLineIndex =
                layoutResult.getLineForOffset(
                  unstyledLineOffsets.getLineStart(foldedRegion.first)
                )
              val endLineIndex =
                layoutResult.getLineForOffset(unstyledLineOffsets.getLineEnd(foldedRegion.second))
              // The wave starts at the vertical centre of the folded lines, after shifting them by
              // the top padding, and repeats every 15dp.
              layoutResult.getRectForLinesOrNull(startLineIndex, endLineIndex)?.let { rect ->
                val shiftedRect = rect.translate(0f, topPadding)
                createFoldPath(
                  amplitude,
                  with(density) { 15.dp.toPx() },
                  shiftedRect.centerLeft,
                  widthPx,
                )
              }
            }
          // The highlights and fold paths are returned together, so a single remembered value
          // covers both kinds of drawing.
          Pair(highlightsToDraw, calculatedPaths)
        } ?: Pair(emptyList<DiffHighlight>(), emptyList<Path>())
      }

    val (lineHighlights, foldLinePaths) = lineHighlightsAndPaths

    // The row is at least as wide as the parent width, converted from pixels to dp.
    Row(
      modifier = modifier.requiredWidthIn(min = with(density) { parentWidthPx.value.toDp() }),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      ColorGutter({ colorPreviews }, cornerRadius = CornerRadius(cornerRadius))

      // Modifier order matters: the size is measured before padding, so widthPx includes the
      // padding. Highlights are drawn after the background and outside the padding, which is why
      // topPadding is added to the layout positions.
      Column(
        modifier =
          Modifier.weight(1f)
            .onSizeChanged { widthPx = it.width.toFloat() }
            .background(styling.background, styling.shape)
            .drawBehind {
              // The background highlights are painted before the gray fold waves, so the waves
              // stay visible on top of them.
              lineHighlights.forEach { highlight ->
                drawRect(color = highlight.color, topLeft = highlight.rect.topLeft, size = highlight.rect.size)
              }
              foldLinePaths.forEach { path ->
                drawPath(path = path, color = Color.Gray, style = pathStrokeStyle)
              }
            }
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The text cannot take focus and keeps the default pointer over all of its content; each
        // new layout is stored for the highlight computation.
        Text(
          text = unstyledTextWithHiddenLinesRemoved,
          modifier = Modifier.focusProperties { canFocus = false }.pointerHoverIcon(PointerIcon.Default, overrideDescendants = true),
          style = styling.editorTextStyle,
          onTextLayout = { textLayoutResult = it },
        )
      }
    }
  }

  /**
   * Builds a sine wave sampled every 2px, with y = start.y + amp * sin(2π·x / frequency). For
   * example, with frequency 30 and x = 7.5 the sine is 1, so y = start.y + amp. If widthPx is 101,
   * x runs 0, 2, …, 100 and the last end point is clamped to 101. A width of 0 or less gives a
   * path holding only the starting move.
   */
  private fun createFoldPath(
    amp: Float,
    frequency: Float,
    start: Offset,
    widthPx: Float,
  ): Path {
    val path = Path().apply { moveTo(start.x, start.y) }
    val stepSize = 2
    for (x in 0 until widthPx.toInt() step stepSize) {
      val xStart = x.toFloat()
      val xEnd = (xStart + stepSize).coerceAtMost(widthPx)
      val yOffset = start.y
      val yEnd = yOffset + amp * sin(xEnd * 2 * PI * (1 / frequency)).toFloat()
      path.lineTo(xEnd, yEnd)
    }
    return path
  }

  private
  /**
   * One full-width rectangle in the column's coordinates together with the colour it is filled
   * with.
   */
  data class DiffHighlight(val rect: androidx.compose.ui.geometry.Rect, val color: Color)
}
