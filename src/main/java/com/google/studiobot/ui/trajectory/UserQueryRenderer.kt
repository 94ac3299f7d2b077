/*
 * Renders one user query in a chat timeline as a right-aligned bubble, with any comment toggles
 * and image thumbnails below it. UserQueryRenderer holds per-item UI state for expansion, editing
 * and hover, and swaps between an inline editor and a collapsible read-only bubble. In read-only
 * mode, rememberTransformedReferences turns the item's references into chip-aware annotated text
 * plus a list of inline references. ReferenceChipsOverlay then places chips over the laid-out text
 * using the TextLayoutResult captured from the Text. Edited text and reference clicks are not
 * handled here; they are passed up through callbacks.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.studio.ml.bot.ui.compose.components.CollapsingHeightColumn
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.RightAlignedMaxWidth
import com.google.studiobot.ui.components.getDefaultInlineChipParameters
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import com.google.studiobot.ui.querybox.QueryReference
import icons.SmlIconsCompose
import java.util.Arrays
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * Draws the bubble only when the query text is non-empty, but always draws comments and
 * attachments, so a query made only of images still shows its thumbnails.
 */
@Suppress("UnstableCollections")
@Composable
fun UserQueryRenderer(
  item: TimelineItemUiState.UserQuery,
  modifier: Modifier = Modifier,
  onImageClick: (Blob) -> Unit = {},
  onEdit: (newQuery: String) -> Unit = {},
  onReferenceClick: (QueryReference) -> Unit = {},
) {
  // Only expansion uses rememberSaveable, so it survives saved-state restoration; the editing and
  // hover flags use plain remember and reset when the composable leaves composition.
  var isExpanded by rememberSaveable { mutableStateOf(false) }
  var isOverflowing by remember { mutableStateOf(false) }
  // Set to true by the edit button and back to false by either callback of the editor.
  var isEditing by remember { mutableStateOf(false) }
  var isHovered by remember { mutableStateOf(false) }

  // The small top-end radius gives the right-aligned bubble a corner that points toward its edge.
  val bubbleShape = RoundedCornerShape(
    topStart = 16.dp,
    topEnd = 4.dp,
    bottomStart = 16.dp,
    bottomEnd = 16.dp,
  )
  
  val baseTextStyle = JewelTheme.defaultTextStyle
  // The text is laid out with the chip-aware style, while the overlay further down gets the base
  // style for drawing the chip labels.
  val textStyle = com.google.studiobot.ui.components.chipAwareTextStyle(baseTextStyle)
  
  // The annotated text and the inline reference list come from one cached computation, so they
  // always match the same query text.
  val (transformedText, transformedReferences) = rememberTransformedReferences(item, textStyle)

  Column(
    modifier = modifier.fillMaxWidth().padding(vertical = 12.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.End,
  ) {
    if (item.text.isNotEmpty()) {
      BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Caps the bubble at 80% of the available width; for example, a 500dp-wide timeline gives
        // at most a 400dp bubble.
        val bubbleMaxWidth = maxWidth * 0.8f

        // Aligned to TopEnd with a Start arrangement, so the optional edit button sits to the left
        // of the bubble and the pair hugs the right edge.
        Row(
          modifier =
            Modifier
              .align(Alignment.TopEnd)
              .onHover { isHovered = it }
              .testTag(LayoutTags.Timeline.Content.History.userQuery(item.key)),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The edit button appears only while the pointer is over the row, the item reports
          // itself editable, and no edit is already open.
          if (isHovered && item.isEditable() && !isEditing) {
            IconActionButton(
              key = org.jetbrains.jewel.ui.icons.AllIconsKeys.Actions.Edit,
              contentDescription = "Edit",
              onClick = { isEditing = true },
              modifier = Modifier.testTag("trajectory.timeline.content.history.editButton"),
              tooltip = { Text("Edit") },
            )
            Spacer(Modifier.width(8.dp))
          }

          // While editing, the collapsing bubble is replaced by an editor of the same width and
          // shape, so expansion controls are absent in this mode.
          if (isEditing) {
            Box(
              modifier =
                Modifier
                  .widthIn(max = bubbleMaxWidth)
                  .testTag("trajectory.timeline.content.history.userQueryTextBubble")
                  .background(
                    StudioBotComposeUi.Timeline.History.Message.UserQuestion.background,
                    bubbleShape,
                  )
                  .clip(bubbleShape),
            ) {
              // Both callbacks close the editor first; only onEditDone forwards the new text to
              // onEdit.
              EditableUserQuery(
                item =
                  item,
                editingState =
                  MessageEditingState(
                      isEditing = true,
                      onEditDone = { newQuery ->
                        isEditing = false
                        onEdit(newQuery)
                      },
                      onCancelEdit = {
                        isEditing = false
                      },
                  ),
                modifier = Modifier.padding(16.dp),
              )
            }
          } else {
            // Content taller than MaxCollapsedHeight is cut off until isExpanded is true; the
            // expand button flips isExpanded in both directions.
            CollapsingHeightColumn(
                isExpanded = isExpanded,
                color = StudioBotComposeUi.Timeline.History.Message.UserQuestion.background,
                modifier =
                  Modifier
                    .widthIn(max = bubbleMaxWidth)
                    .testTag("trajectory.timeline.content.history.userQueryTextBubble")
                    .background(
                      color = StudioBotComposeUi.Timeline.History.Message.UserQuestion.background,
                      shape = bubbleShape,
                    )
                    .clip(bubbleShape),
                topContentHeight = 0.dp,
                maxCollapsedHeight = MaxCollapsedHeight,
                onOverflowDetected = { isOverflowing = it },
                expandButton = {
                  ActionButton(
                    onClick = { isExpanded = !isExpanded },
                    modifier =
                      Modifier
                        .align(Alignment.End)
                        .pointerHoverIcon(PointerIcon.Default, true)
                        .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                  ) {
                    // Keeps the "Show more" or "Show less" label out of text selection, so copying
                    // the query does not pick it up.
                    DisableSelection {
                      Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                      ) {
                        InfoText(if (isExpanded) "Show less" else "Show more")
                        Spacer(Modifier.width(2.dp))
                        Icon(
                          if (isExpanded) AllIconsKeys.General.ChevronUp
                          else AllIconsKeys.General.ChevronDown,
                          contentDescription = null,
                          modifier = Modifier.size(16.dp),
                        )
                      }
                    }
                  }
                },
              ) {
                val markdown = item.markdown
                // Markdown is used only when there are no references; any reference forces the
                // plain-text path, because chips need the layout of the transformed text to be
                // positioned.
                if (markdown != null && item.references.isEmpty()) {
                  StudioBotMarkdown(
                    markdown,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                  )
                } else {
                  // Holds the latest layout of the transformed text, so the overlay receives null
                  // until the first layout pass and is recomposed once a result arrives.
                  val textLayoutResultState = remember { mutableStateOf<TextLayoutResult?>(null) }
                  // Merges the text and its chip overlay into one semantics node for
                  // accessibility.
                  Box(
                      modifier = Modifier
                          .padding(horizontal = 12.dp, vertical = 10.dp)
                          .semantics(mergeDescendants = true) {}
                  ) {
                    org.jetbrains.jewel.ui.component.Text(
                        text = transformedText,
                        style = textStyle,
                        onTextLayout = { textLayoutResultState.value = it },
                    )
                    DisableSelection {
                      val scrollState = rememberScrollState()
                      // Clicking a chip reports the original QueryReference, not the internal
                      // InlineReference wrapper.
                      com.google.studiobot.ui.components.ReferenceChipsOverlay(
                          textLayoutResult = textLayoutResultState.value,
                          inlineReferences = transformedReferences,
                          scrollState = scrollState,
                          backgroundColor = com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Timeline.History.Message.UserQuestion.chipColor,
                          onClickReference = { ref -> onReferenceClick(ref.referencedItem) },
                          textStyle = baseTextStyle
                      )
                    }
                  }
                }
              }
          }
        }
      }
    }
    // Each comments entry gets its own toggle, limited to 80% of the parent width like the bubble.
    item.comments.forEach { commentsUiState ->
      RightAlignedMaxWidth(maxFractionOfParentWidth = 0.8f) {
        Comments(
          comments = commentsUiState,
          modifier = Modifier.testTag("trajectory.timeline.content.history.userQueryCommentsToggle"),
        )
      }
    }
    // Aligned to the end on its own, since UserQueryImageAttachments draws nothing when there are
    // no blobs.
    UserQueryImageAttachments(
      modifier = Modifier.align(Alignment.End),
      blobs = item.blobs,
      onImageClick = onImageClick,
    )
  }
}

/**
 * Height limit for a collapsed query bubble, passed to CollapsingHeightColumn.
 */
val MaxCollapsedHeight = 200.dp

/**
 * Maps each QueryReference to a QueryBoxState.InlineReference and hands the list to
 * transformTextForChip, which measures the chips with the current text measurer and density. The
 * result is cached until the text, references, style, density or chip parameters change.
 */
@Composable
private fun rememberTransformedReferences(
    item: TimelineItemUiState.UserQuery,
    textStyle: androidx.compose.ui.text.TextStyle
): Pair<androidx.compose.ui.text.AnnotatedString, List<com.google.studiobot.ui.querybox.QueryBoxState.InlineReference>> {
    val textMeasurer = androidx.compose.ui.text.rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    val chipParams = getDefaultInlineChipParameters()

    return remember(
        item.text,
        item.references,
        textStyle,
        density,
        chipParams,
    ) {
        val internalReferences =
            item.references.map { qr ->
                val range = qr.range
                // Out-of-bounds ranges fall back to an empty range at the start.
                val safeRange =
                    if (range.start in 0..range.end && range.end <= item.text.length) range
                    else androidx.compose.ui.text.TextRange(0, 0)

                // An empty or fallback range gives the chip empty text instead of calling
                // substring.
                val text =
                    if (safeRange.length > 0) item.text.substring(safeRange.start, safeRange.end)
                    else ""

                com.google.studiobot.ui.querybox.QueryBoxState.InlineReference(
                    range = safeRange,
                    text = text,
                    referencedItem = qr.reference,
                    icon = null,
                )
            }

        // Chips are built as not removable, because this is a read-only display of a query that
        // was already sent.
        com.google.studiobot.ui.components.transformTextForChip(
            text = item.text,
            references = internalReferences,
            textMeasurer = textMeasurer,
            textStyle = textStyle,
            density = density,
            isRemovable = false,
            chipParams = chipParams,
        )
    }
}

/**
 * Lays out clickable thumbnails in a wrapping row, with 4dp gaps in both directions.
 */
@Composable
fun UserQueryImageAttachments(
  modifier: Modifier = Modifier,
  blobs: List<Blob>,
  onImageClick: (Blob) -> Unit = {},
) {
  // Returns early so that an empty list adds no padded, empty FlowRow to the layout.
  if (blobs.isEmpty()) return
  FlowRow(
      modifier =
          modifier
              .padding(start = 12.dp)
              .testTag("trajectory.timeline.content.history.imageAttachments"),
      horizontalArrangement = Arrangement.spacedBy(4.dp),
      verticalArrangement = Arrangement.spacedBy(4.dp),
  ) {
    for (blob in blobs) {
      // Each thumbnail's click lambda captures its own blob, so the callback gets the image that
      // was clicked.
      Thumbnail(blob, onClick = { onImageClick(blob) })
    }
  }
}

@Composable
private fun Thumbnail(blob: Blob, onClick: () -> Unit) {
  // The test tag uses Arrays.hashCode of the image bytes, so two blobs with identical content get
  // the same tag. The image is cropped to a 100dp rounded square.
  AsyncImage(
      model = blob.data,
      contentDescription = null,
      modifier =
          Modifier.testTag(LayoutTags.Timeline.Content.History.imageAttachment(Arrays.hashCode(blob.data)))
              .size(100.dp)
              .clip(RoundedCornerShape(16.dp))
              .pointerHoverIcon(PointerIcon.Hand)
              .clickable(onClick = onClick),
      contentScale = ContentScale.Crop,
  )
}

/**
 * Shows a toggle button with a comment icon and count; clicking it expands or collapses the list
 * of comment texts below. The caller's modifier is applied to the button, not to the outer Column.
 */
@Composable
fun Comments(
    comments: TimelineItemUiState.CommentsUiState,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.End,
) {
    // Starts collapsed, and the state is restored together with saved UI state.
    var collapsed by rememberSaveable { mutableStateOf(true) }
    Column(
        modifier = Modifier.padding(start = 4.dp),
        horizontalAlignment = horizontalAlignment
    ) {

        // The same interaction source is handed to the button, so hover and focus on the button
        // control the chevron's visibility.
        val interactionSource = remember { MutableInteractionSource() }
        val isHovered by interactionSource.collectIsHoveredAsState()
        val isFocused by interactionSource.collectIsFocusedAsState()

        // The button is checked when the list is expanded; the toggle callback stores the inverse
        // of the new checked value in collapsed.
        ToggleableIconButton(
          !collapsed,
          { collapsed = !it },
          modifier.pointerHoverIcon(PointerIcon.Default),
          interactionSource = interactionSource,
          content = {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
              DisableSelection {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Default, true),
                ) {
                  // The icon is dimmed to 70% opacity while collapsed and shown fully once
                  // expanded.
                  Icon(
                      key = SmlIconsCompose.comment,
                      contentDescription = null,
                      modifier = Modifier.size(16.dp).alpha(if (collapsed) 0.7f else 1f),
                  )
                  // The count comes from the number of comment texts and is formatted through the
                  // message bundle key.
                  Text(
                      V2Bundle.message(
                          "sml.studiobot.v2.trajectory.userQuery.commentCount",
                          comments.texts.size,
                      ),
                      color =
                          if (collapsed) {
                            JewelTheme.globalColors.text.info
                          } else {
                            JewelTheme.globalColors.text.normal
                          },
                      style = JewelTheme.typography.medium,
                  )
                }
              }
              Icon(
                  key =
                      if (collapsed) AllIconsKeys.General.ChevronDown
                      else AllIconsKeys.General.ChevronUp,
                  contentDescription = null,
                  modifier = Modifier.alpha(if (isHovered || isFocused || !collapsed) 1f else 0f),
              )
            }
          }
        )

        // The gap above the list animates between 0dp and 4dp as the list opens and closes.
        val topPadding by animateDpAsState(if (collapsed) 0.dp else 4.dp)

        CollapsibleContent(
            isCollapsed = collapsed,
            modifier = Modifier.padding(top = topPadding)
        ) {
          // The 24dp start padding indents the comment texts past the toggle's icon.
          Column(
              modifier = Modifier.padding(start = 24.dp, top = 4.dp, bottom = 4.dp),
              verticalArrangement = Arrangement.spacedBy(4.dp),
              horizontalAlignment = horizontalAlignment,
          ) {
            // Each comment is shown as info-colored text, one line item per entry in list order.
            comments.texts.forEach { comment ->
              Text(text = comment, color = JewelTheme.globalColors.text.info)
            }
          }
        }
    }
}
