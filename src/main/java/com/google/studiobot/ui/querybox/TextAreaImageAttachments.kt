/*
 * Renders a query box's image attachments as a height-capped, scrollable, wrapping grid of
 * thumbnails, each with a remove button. A vertical scrollbar shares the grid's scroll state, and
 * the height cap grows in steps with the attachment count. A remove click only moves that item's
 * transition toward its removed state. Fade, slide and desaturation animations then run, and an
 * effect calls the caller's removal callback once the transition settles there. Thumbnails load
 * through Coil from a file or from in-memory data, and each exposes its id and attachment object
 * as semantics properties.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.android.studio.ml.bot.ui.compose.modifiers.saturation
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.VerticalScrollbar
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.iconButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * Custom semantics key carrying an attachment's id; the public extension property lets any
 * semantics block set or read it.
 */
val AttachmentId = SemanticsPropertyKey<String>("AttachmentId")
var SemanticsPropertyReceiver.attachmentId by AttachmentId

/**
 * Key carrying the whole attachment object; its setter is private, so only the attachmentMetadata
 * modifier below writes it.
 */
val AttachmentMetadata = SemanticsPropertyKey<ImageAttachment>("AttachmentMetadata")
private var SemanticsPropertyReceiver.attachmentMetadata by AttachmentMetadata

/**
 * Writes both the id and the attachment object into the node's semantics, so a semantics tree
 * query can find a thumbnail by id and recover the attachment behind it.
 */
fun Modifier.attachmentMetadata(attachment: ImageAttachment): Modifier =
    this.semantics {
        this.attachmentId = attachment.id
        this.attachmentMetadata = attachment
    }

@Composable
fun TextAreaImageAttachments(
    attachments: List<ImageAttachment>,
    onRemoveImageAttachment: (String) -> Unit,
    modifier: Modifier = Modifier,
    attachmentsModifierProvider: () -> Modifier = { Modifier },
) {
    // For an empty list nothing is emitted, not even the scrollbar row.
    if (attachments.isEmpty()) return
    // The cap grows by 80 dp per five attachments, up to 320 dp. For example, 7 attachments exceed
    // 5 but not 10, giving 160 dp. Past 15 attachments the cap stays at 320 dp and the content
    // scrolls.
    val maxHeight =
        when {
            attachments.size > 15 -> 320.dp
            attachments.size > 10 -> 240.dp
            attachments.size > 5 -> 160.dp
            else -> 80.dp
        }
    // Shared by the scrolling box and the scrollbar so both track the same position.
    val scrollState = rememberScrollState()
    Row(
        modifier =
            modifier
                .heightIn(max = maxHeight)
                .testTag("trajectory.timeline.content.queryBox.imageAttachments"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the grid whatever row width the scrollbar leaves, and verticalScroll
        // lets the wrapped grid grow taller than the height cap.
        Box(modifier = Modifier.verticalScroll(scrollState).weight(1f)) {
            FlowRow(
                modifier = Modifier.wrapContentSize(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by id ties each remembered transition to its attachment, so removing one
                // item does not hand its animation state to a neighbour.
                attachments.forEach { attachment ->
                    key(attachment.id) {
                        // The transition starts at false, meaning shown, and setting targetState
                        // to true starts removal. The holder is remembered once and never
                        // reassigned.
                        val removeAttachment by remember { mutableStateOf(MutableTransitionState(false)) }
                        val transition = rememberTransition(removeAttachment)
                        // Each spec animates only while heading to the removed state; going back
                        // to false jumps instantly. Alpha fades from 1 to 0 over 200 ms.
                        val alpha by
                        transition.animateFloat(
                            transitionSpec = { if (targetState) tween(200) else tween(0) },
                            label = "FloatAnimation",
                        ) { remove ->
                            if (remove) 0f else 1f
                        }
                        // A 4 dp downward slide over 225 ms, the longest of the three animations,
                        // so it decides when the transition becomes idle.
                        val offset by
                        transition.animateDp(
                            transitionSpec = { if (targetState) tween(225) else tween(0) },
                            label = "DpAnimation",
                        ) { remove ->
                            if (remove) 4.dp else 0.dp
                        }
                        // Saturation drops from 1 to 0 over 150 ms.
                        val saturation by
                        transition.animateFloat(
                            transitionSpec = { if (targetState) tween(150) else tween(0) },
                            label = "FloatAnimation",
                        ) { remove ->
                            if (remove) 0f else 1f
                        }
                        // The caller's modifier comes first, with the animated layers after it.
                        // graphicsLayer and offset take lambdas, so alpha and offset are read
                        // during drawing and layout rather than during composition.
                        val modifier =
                            attachmentsModifierProvider()
                                .graphicsLayer { this.alpha = alpha }
                                .offset { IntOffset(0, offset.roundToPx()) }
                                .saturation { saturation }
                        // The click ignores the attachment passed to it and only flips this item's
                        // target state. Actual removal waits for the animation.
                        ImageAttachmentThumbnail(
                            image = attachment,
                            onAttachmentRemove = { removeAttachment.targetState = true },
                            modifier = modifier,
                        )
                        // isIdle is a key, so the effect re-runs when the transition starts and
                        // again when it settles. On first composition the transition is idle but
                        // currentState is false, so the callback fires only after the removal
                        // animation has finished.
                        LaunchedEffect(attachment, removeAttachment.isIdle, onRemoveImageAttachment) {
                            // Remove the attachment once its removal animation has finished
                            if (removeAttachment.isIdle && removeAttachment.currentState) {
                                onRemoveImageAttachment(attachment.id)
                            }
                        }
                    }
                }
            }
        }
        // Fills the row's height, which the cap limits, with 1 dp kept free at the end edge.
        VerticalScrollbar(scrollState, modifier = Modifier.fillMaxHeight().padding(end = 1.dp))
    }
}

@Composable
private fun ImageAttachmentThumbnail(
    image: ImageAttachment,
    onAttachmentRemove: (ImageAttachment) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tooltip is enabled only for file attachments. A null toolTipText leaves the tooltip with
    // no content.
    Tooltip(
        tooltip = {
            image.toolTipText?.let { Text(it) }
        },
        enabled = image is ImageFileAttachment,
    ) {
        // The frame's colour comes from the outlined button style, so it follows the current
        // theme.
        val border = JewelTheme.outlinedButtonStyle.colors.border
        Box(
            modifier =
                modifier
                    .testTag(LayoutTags.Timeline.Content.QueryBox.imageAttachment(image.id))
                    .attachmentMetadata(image)
                    .border(1.dp, border, RoundedCornerShape(14.dp))
                    .animateContentSize(),
        ) {
            // Image thumbnail
            ImageThumbnail(image, modifier = Modifier.size(75.dp))

            // Remove button
            IconButton(
                onClick = { onAttachmentRemove(image) },
                modifier =
                    Modifier
                        .testTag(LayoutTags.Timeline.Content.QueryBox.removeImageAttachmentButton(image.id))
                        .offset(x = -2.dp, y = 2.dp)
                        .align(Alignment.TopEnd)
                        .clip(CircleShape),
                style = rememberAttachmentIconButtonStyle(),
            ) {
                Icon(AllIconsKeys.Actions.Close, contentDescription = null)
            }
        }
    }
}

@Composable
private fun rememberAttachmentIconButtonStyle(): IconButtonStyle {
    // Keyed on the base style, so the custom style is rebuilt only when the theme's icon button
    // style changes.
    val baseStyle = JewelTheme.iconButtonStyle
    return remember(baseStyle) {
        // Custom colors for image attachment remove button on a dark overlay
        IconButtonStyle(
            colors =
                IconButtonColors(
                    foregroundSelectedActivated = baseStyle.colors.foregroundSelectedActivated,
                    background = Color.Black.copy(alpha = 0.7f),
                    backgroundDisabled = baseStyle.colors.backgroundDisabled,
                    backgroundSelected = baseStyle.colors.backgroundSelected,
                    backgroundSelectedActivated = baseStyle.colors.backgroundSelectedActivated,
                    backgroundFocused = Color.Black.copy(alpha = 0.9f),
                    backgroundPressed = Color.Black.copy(alpha = 0.9f),
                    backgroundHovered = Color.Black,
                    border = baseStyle.colors.border,
                    borderDisabled = baseStyle.colors.borderDisabled,
                    borderSelected = baseStyle.colors.borderSelected,
                    borderSelectedActivated = baseStyle.colors.borderSelectedActivated,
                    borderFocused = baseStyle.colors.borderFocused,
                    borderPressed = baseStyle.colors.borderPressed,
                    borderHovered = baseStyle.colors.borderHovered,
                ),
            metrics = baseStyle.metrics,
        )
    }
}

@Composable
private fun ImageThumbnail(
    image: ImageAttachment,
    modifier: Modifier = Modifier,
) {
    val id = image.id
    // Remember the image model so it only changes with the attachment id
    val model =
        remember(id) {
            // File attachments load from their file and in-memory ones from their data. Because
            // the when is used as a value, it must cover every ImageAttachment subtype.
            when (image) {
                is ImageFileAttachment -> image.file
                is InMemoryImageAttachment -> image.data
            }
        }

    // Crop fills the 75 dp square and cuts off any overflow. The 14 dp rounded clip matches the
    // border drawn by the thumbnail's frame.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier.clip(RoundedCornerShape(14.dp)),
        contentScale = ContentScale.Crop,
    )
}
