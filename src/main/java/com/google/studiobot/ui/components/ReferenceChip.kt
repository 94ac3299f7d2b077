/*
 * Lays inline reference chips over plain text in a query box. transformTextForChip rewrites the
 * text so each reference span is wrapped in non-breaking-space padding and made transparent, and
 * it returns ranges that point into the rewritten string. chipAwareTextStyle gives each line
 * enough height to hold a chip. ReferenceChipsOverlay then looks up those ranges in the layout of
 * the rewritten text, finds each span's bounds and places a ReferenceChip of the same width on
 * top, shifted by the scroll position. The overlay therefore needs the transformed ranges together
 * with the layout of the transformed text, not the original ones.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.querybox.QueryBoxState.InlineReference
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Gathers the query box's chip padding, icon size and spacing into one InlineChipParameters, for
 * callers that measure or draw chips with the default look.
 */
@Composable
internal fun getDefaultInlineChipParameters() = InlineChipParameters(
  horizontalPadding = StudioBotComposeUi.Timeline.QueryBox.inlineChipHorizontalPadding,
  verticalPadding = StudioBotComposeUi.Timeline.QueryBox.inlineChipVerticalPadding,
  iconSize = StudioBotComposeUi.Timeline.QueryBox.inlineChipIconSize,
  elementSpacing = StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing,
)

/**
 * Transforms text to include inline references as padded hidden space, returning the
 * resulting [AnnotatedString] and the list of inline references with adjusted ranges.
 */
fun transformTextForChip(
  text: String,
  references: List<InlineReference>,
  textMeasurer: TextMeasurer,
  textStyle: TextStyle,
  density: Density,
  isRemovable: Boolean,
  chipParams: InlineChipParameters,
): Pair<AnnotatedString, List<InlineReference>> {
  // Sorting by start lets a single pass copy the text between references in order; lastEnd marks
  // how much of the original text has already been written.
  val sortedRefs = references.sortedBy { it.range.start }
  val transformedRefs = mutableListOf<InlineReference>()
  val annotatedString = buildAnnotatedString {
    var lastEnd = 0
    sortedRefs.forEach { ref ->
      val start = ref.range.start.coerceAtLeast(lastEnd).coerceAtMost(text.length)
      val end = ref.range.end.coerceAtLeast(start).coerceAtMost(text.length)

      append(text.substring(lastEnd, start))

      // The count depends only on removability, style, density and chip parameters, never on the
      // reference, so every chip in one call gets the same padding on each side.
      val paddingCount = ReferenceChipDefaults.calculateInlineChipPaddingCount(
        isRemovable = isRemovable,
        textMeasurer = textMeasurer,
        textStyle = textStyle,
        density = density,
        chipParams = chipParams,
      )
      val padding = "\u00A0".repeat(paddingCount)

      // chipStart and chipEnd are offsets in the output being built, not in text. For example,
      // text "see Foo now" with range 4..7 and padding 2 gives "see ", then two spaces, "Foo" and
      // two spaces, so the new range is 4..11 and lastEnd becomes 7.
      val chipStart = length
      append(padding)
      append(text.substring(start, end))
      append(padding)
      val chipEnd = length

      // The whole padded span is made transparent so that only the chip drawn over it is seen,
      // while the text still reserves the chip's width in layout.
      addStyle(SpanStyle(color = Color.Transparent), chipStart, chipEnd)
      transformedRefs.add(ref.copy(range = TextRange(start = chipStart, end = chipEnd)))

      lastEnd = end
    }
    // Appends whatever follows the last reference. With no references, the output is the text
    // unchanged and the returned list is empty.
    append(text.substring(lastEnd.coerceAtMost(text.length)))
  }
  return annotatedString to transformedRefs
}

/**
 * Returns [baseStyle] with a line height that leaves room for the inline chips, centered on the line.
 */
@Composable
fun chipAwareTextStyle(
  baseStyle: TextStyle = JewelTheme.defaultTextStyle
): TextStyle {
  val density = LocalDensity.current
  val textMeasurer = rememberTextMeasurer()
  val multilineLinePadding = StudioBotComposeUi.Timeline.QueryBox.multilineLinePadding
  // Measures one glyph's height in pixels, adds the line padding and converts the sum back to sp
  // for the line height. The height is centered and untrimmed, so the extra space is split above
  // and below the text; 16 px of glyph and 4 px of padding give 20 px lines. The result is cached
  // per base style and density.
  return remember(baseStyle, density) {
    val measured = textMeasurer.measure("W", baseStyle)
    val naturalLineHeight = measured.size.height

    val chipHeight = naturalLineHeight + with(density) { multilineLinePadding.toPx() }

    val chipHeightSp = with(density) { chipHeight.toSp() }

    baseStyle.copy(
      lineHeight = chipHeightSp,
      lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
      )
    )
  }
}

/**
 * Draws a chip on top of the background item for each given [InlineReference].
 */
@Composable
internal fun ReferenceChipsOverlay(
  textLayoutResult: TextLayoutResult?,
  inlineReferences: List<InlineReference>,
  scrollState: ScrollState,
  backgroundColor: Color,
  modifier: Modifier = Modifier,
  onRemoveReference: ((InlineReference) -> Unit)? = null,
  onClickReference: ((InlineReference) -> Unit)? = null,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  offset: Offset = Offset.Zero,
) {
  // Without a layout there are no positions at which to place chips, so nothing is drawn.
  textLayoutResult ?: return

  val density = LocalDensity.current

  Box(modifier = modifier) {
    // Each reference is checked and placed on its own; one that fails a check is skipped without
    // affecting the rest.
    inlineReferences.forEach { reference ->
      val referenceValidForTextLength =
        reference.range.start >= 0 &&
          reference.range.end <= textLayoutResult.layoutInput.text.length
      // Ranges outside the laid-out text would break the line and path lookups below, so they are
      // dropped.
      if (!referenceValidForTextLength) return@forEach

      val startLine = textLayoutResult.getLineForOffset(reference.range.start)
      val endLine = textLayoutResult.getLineForOffset(reference.range.end)

      // For now, don't show UI chips for multi-line references.
      if (startLine != endLine) return@forEach

      // The bounding box of this path gives the span's left edge and width, which set the chip's
      // position and size.
      val path =
        try {
          textLayoutResult.getPathForRange(reference.range.start, reference.range.end)
        } catch (e: IllegalArgumentException) {
          // Don't show reference component because underlying text is not found
          return@forEach
        }

      // Place the component on top of the text item. Note that this code assumes that the
      // text item has no vertical padding.
      val componentVerticalOffset =
        textLayoutResult.getLineTop(startLine) +
          with(density) { StudioBotComposeUi.Timeline.QueryBox.multilineLinePadding.toPx() / 2 }

      val componentHorizontalOffset = path.getBounds().left

      // offset moves the chip from text coordinates into the overlay's coordinates. The horizontal
      // value is truncated to whole pixels here, while the vertical one is truncated only after
      // the scroll is subtracted.
      val totalHorizontalOffset =
        (componentHorizontalOffset + (offset.x)).toInt()
      val totalVerticalOffset =
        componentVerticalOffset + (offset.y)
      // The wrapper lambdas are remembered per callback and reference, so the chip receives the
      // same function instances across recompositions.
      val onRemove = onRemoveReference?.let { onRemove ->
        remember(onRemove, reference) { { onRemove(reference) } }
      }
      val onClick = onClickReference?.let { onClick ->
        remember(onClick, reference) { { onClick(reference) } }
      }
      // The width is the span's pixel width in dp, so the chip exactly covers the transparent
      // padded text.
      val width = with(density) { (path.getBounds().right - path.getBounds().left).toDp() }
      // The scroll value is read inside the offset lambda, so it is read during placement.
      // Scrolling moves the chips up by scrollState.value pixels without rebuilding this modifier.
      val containerModifier = remember(totalHorizontalOffset, totalVerticalOffset, scrollState) {
        Modifier.offset {
          IntOffset(totalHorizontalOffset, (totalVerticalOffset - scrollState.value).toInt())
        }
      }
      ReferenceChip(
        reference = reference,
        textStyle = textStyle,
        width = width,
        modifier = containerModifier,
        backgroundColor = backgroundColor,
        onRemove = onRemove,
        onClick = onClick,
      )
    }
  }
}

/**
 * Draws one chip as a fixed-width rounded row with an optional icon, the short name on one line
 * and, when onRemove is given, a close button. Hovering the chip shows the detailed name in a
 * tooltip.
 */
@Composable
internal fun ReferenceChip(
  reference: InlineReference,
  textStyle: TextStyle,
  width: Dp,
  modifier: Modifier = Modifier,
  backgroundColor: Color = StudioBotComposeUi.Timeline.QueryBox.chipColor,
  onRemove: (() -> Unit)? = null,
  onClick: (() -> Unit)? = null,
) {
  Tooltip({ Box { Text(reference.referencedItem.detailedName) } }, modifier = modifier) {
    Row(
      modifier =
        Modifier.width(width)
          .background(backgroundColor, RoundedCornerShape(4.dp))
          .then(
            if (onClick != null) {
              // Click handling and the hand cursor are added only when onClick is given, and they
              // come before the vertical padding, so the padded area responds to clicks too.
              Modifier.clickable(onClick = onClick)
                .pointerHoverIcon(PointerIcon.Hand)
            } else {
              Modifier
            }
          )
          .padding(vertical = StudioBotComposeUi.Timeline.QueryBox.inlineChipVerticalPadding),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The spacer is added only together with the icon, so a chip without an icon has no leading
      // gap before its name.
      reference.referencedItem.icon?.let {
        KnownIcon(
          icon = it,
          modifier = Modifier.size(StudioBotComposeUi.Timeline.QueryBox.inlineChipIconSize),
        )
        Spacer(Modifier.width(StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing))
      }
      Text(reference.referencedItem.shortName, maxLines = 1, style = textStyle)
      if (onRemove != null) {
        Spacer(Modifier.width(StudioBotComposeUi.Timeline.QueryBox.inlineChipElementSpacing))
        // This interaction source tracks hover on the close icon alone, switching the icon to its
        // hovered variant.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        val icon =
          if (isHovered) {
            AllIconsKeys.Actions.CloseHovered
          } else {
            AllIconsKeys.Actions.Close
          }
        // The test tag is built from the reference's text so that tests can find the button of a
        // given chip. The default pointer replaces the hand cursor that a clickable chip would
        // otherwise show over the button.
        Icon(
          key = icon,
          contentDescription = V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.removeReference"),
          modifier =
            Modifier.size(StudioBotComposeUi.Timeline.QueryBox.inlineChipIconSize)
              .testTag(LayoutTags.Timeline.Content.QueryBox.removeInlineReferenceButton(reference.text))
              .clickable(onClick = onRemove)
              .hoverable(interactionSource)
              .pointerHoverIcon(PointerIcon.Default),
        )
      }
    }
  }
}
