/*
 * Renders a query box's image attachments as a wrapping, vertically scrollable set of thumbnail
 * tiles, each with a remove button. It also tags each tile's semantics with its attachment.
 * TextAreaImageAttachments keeps per-tile removal animation state: a click only flips a transition
 * target, and once the fade, offset and desaturation settle, an effect reports the tile's index to
 * the caller. ImageAttachment draws the bordered tile with tooltip and close button, and
 * ImageThumbnail switches between spinner and image as the attachment's painter state changes.
 * rememberAttachmentIconButtonStyle derives the close button's colors from the theme's icon button
 * style.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.modifiers.saturation
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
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
 * The plain string id key lets a semantics node be matched by id alone, while the second key
 * carries the whole Attachment object.
 */
val AttachmentId = SemanticsPropertyKey<String>("AttachmentId")
val AttachmentMetadata = SemanticsPropertyKey<Attachment>(name = "AttachmentMetadata")

/**
 * Public, so code outside this file can read the id; the metadata setter below is private and is
 * set only through Modifier.attachmentMetadata.
 */
var SemanticsPropertyReceiver.attachmentId by AttachmentId
private var SemanticsPropertyReceiver.attachmentMetadata by AttachmentMetadata

/**
 * Attaches the attachment id and the attachment itself to the semantics of this modifier.
 */
fun Modifier.attachmentMetadata(attachment: Attachment): Modifier = semantics {
  // Both properties are written in one semantics block, so any node tagged here exposes the id and
  // the object together.
  attachmentId = attachment.id
  attachmentMetadata = attachment
}

/**
 * A list of image attachments for the query box that can be removed.
 */
@Composable
fun TextAreaImageAttachments(
  attachments: List<ImageAttachment>,
  onRemoveImageAttachment: (Int) -> Unit,
  modifier: Modifier = Modifier,
  attachmentsModifierProvider: () -> Modifier = { Modifier },
) {
  // With no attachments nothing is laid out at all, so no empty scroll area or scrollbar takes
  // space.
  if (attachments.isEmpty()) return

  // The height cap grows by 80.dp per five attachments; for example, 7 attachments give 160.dp, 16
  // give 320.dp, and exactly 5 give 80.dp, with any overflow reachable by scrolling.
  val maxHeight =
    when {
      attachments.size > 15 -> 320.dp
      attachments.size > 10 -> 240.dp
      attachments.size > 5 -> 160.dp
      else -> 80.dp
    }

  val scrollState = rememberScrollState()
  // The Row places the scrollbar beside the scrolling box, and weight(1f) gives the box all width
  // the scrollbar does not use.
  Row(modifier.heightIn(max = maxHeight)) {
    Box(Modifier.verticalScroll(scrollState).weight(1f)) {
      // The FlowRow grows vertically when needed, inside the vertically scrolling container.
      FlowRow(
        Modifier.testTag("chat.timeline.content.queryBox.actionsBar.attachments.root")
          .wrapContentSize(align = Alignment.CenterStart),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // The index is the attachment's position in this composition's list, and it is the value
        // later passed to onRemoveImageAttachment.
        attachments.forEachIndexed { index, attachment ->
          key(attachment.id) {
            val attachmentTag =
              LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.imageWithIndex(index)

            // When we want to remove an attachment, we start by mutating this state, which in turn
            // allows us to animate the visual representation of the removal, this allows to use
            // the `key` mechanism, so we don't get resets on other elements in the container.
            // After the animation is finished, we will do the actual removal.
            var removeAttachment by remember { mutableStateOf(MutableTransitionState(false)) }
            // Driving the transition from a MutableTransitionState lets a click set only
            // targetState, while isIdle and currentState reveal when the removal animation has
            // finished.
            val transition =
              rememberTransition(removeAttachment, label = "removeAttachment-${attachmentTag.root}")
            // Each spec runs only toward the removed state and uses tween(0) otherwise, so a reset
            // snaps back; the transition settles after the longest spec, the 225 ms offset.
            val alpha by
              transition.animateFloat(
                transitionSpec = { if (targetState) tween(durationMillis = 200) else tween(0) },
                label = "alpha_${attachmentTag.root}",
              ) { target ->
                if (target) 0f else 1f
              }
            val offset by
              transition.animateDp(
                transitionSpec = { if (targetState) tween(225) else tween(0) },
                label = "offset_${attachmentTag.root}",
              ) { target ->
                if (target) 4.dp else 0.dp
              }
            val saturation by
              transition.animateFloat(
                transitionSpec = { if (targetState) tween(150) else tween(0) },
                label = "saturation_${attachmentTag.loadedImage}",
              ) { target ->
                if (target) 0f else 1f
              }

            // Collected as state so the tile recomposes when loading finishes or fails; a tile
            // whose painter is Failed is simply not drawn.
            val image by attachment.painter.collectAsState()
            // Failed painters will collapse into an empty container and shouldn't be displayed.
            if (
              image is LoadablePainter.Loaded || image is LoadablePainter.Loading
            ) {
              // Enabled stays false while the image loads and from the click onward, which blocks
              // a second removal click and also disables the tooltip.
              ImageAttachment(
                image = attachment,
                tag = attachmentTag,
                onAttachmentRemove = { removeAttachment.targetState = true },
                enabled =
                  image !is LoadablePainter.Loading &&
                    removeAttachment.isIdle &&
                    !removeAttachment.currentState,
                modifier =
                  attachmentsModifierProvider()
                    .alpha(alpha)
                    .offset(y = offset)
                    .saturation(saturation),
              )
            }

            // Reading isIdle into a key restarts the effect at each idle change: at first idle
            // with currentState false it does nothing; after the click it is not idle; when the
            // animation ends it is idle with currentState true and the removal fires.
            val isIdle = removeAttachment.isIdle
            LaunchedEffect(attachment, isIdle, onRemoveImageAttachment) {
              if (removeAttachment.isIdle && removeAttachment.currentState) {
                // The index is the one captured at this composition, so the caller removes by
                // position, not by id.
                onRemoveImageAttachment(index)
              }
            }
          }
        }
      }
    }
    // The scrollbar fills the Row's height and shares the scroll state of the box it sits beside.
    VerticalScrollbar(scrollState, Modifier.fillMaxHeight().padding(end = 1.dp))
  }
}

/**
 * The tile shows the attachment path as a tooltip and passes the attachment itself to
 * onAttachmentRemove; the same enabled flag governs both tooltip and button.
 */
@Composable
private fun ImageAttachment(
  image: ImageAttachment,
  tag: LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
  onAttachmentRemove: (ImageAttachment) -> Unit,
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {

  Tooltip(tooltip = { Text("${image.path}") }, enabled = enabled) {
    Box(
      modifier =
        modifier
          .testTag(tag.root)
          .attachmentMetadata(image)
          .border(
            1.dp,
            JewelTheme.outlinedButtonStyle.colors.border,
            shape = RoundedCornerShape(14.dp),
          )
          .animateContentSize(),
      contentAlignment = Alignment.TopStart,
    ) {
      // The thumbnail is fixed at 75.dp; the close button overlays its top-end corner, shifted
      // 2.dp left and 2.dp down, and clipped to a circle.
      ImageThumbnail(image, tag, modifier = Modifier.size(75.dp))
      val buttonStyle = rememberAttachmentIconButtonStyle()
      IconButton(
        onClick = { onAttachmentRemove(image) },
        modifier =
          Modifier.testTag(tag.removeButton)
            .offset((-2).dp, 2.dp)
            .align(Alignment.TopEnd)
            .clip(CircleShape),
        enabled = enabled,
        style = buttonStyle,
      ) {
        Icon(key = AllIconsKeys.Actions.Close, contentDescription = null)
      }
    }
  }
}

/**
 * Keyed on the theme's base style, so the colors are rebuilt only when that style changes; several
 * color slots are replaced with black at 70%, 90% or full opacity, while border colors and metrics
 * come from the base style.
 */
@Composable
private fun rememberAttachmentIconButtonStyle(): IconButtonStyle {
  val baseStyle = JewelTheme.iconButtonStyle
  return remember(baseStyle) {
    IconButtonStyle(
      IconButtonColors(
        baseStyle.colors.foregroundSelectedActivated,
        Color.Black.copy(alpha = 0.7f),
        baseStyle.colors.backgroundDisabled,
        baseStyle.colors.backgroundSelected,
        baseStyle.colors.backgroundSelectedActivated,
        Color.Black.copy(alpha = 0.9f),
        Color.Black.copy(alpha = 0.9f),
        Color.Black,
        baseStyle.colors.border,
        baseStyle.colors.borderDisabled,
        baseStyle.colors.borderSelected,
        baseStyle.colors.borderSelectedActivated,
        baseStyle.colors.borderFocused,
        baseStyle.colors.borderPressed,
        baseStyle.colors.borderHovered,
      ),
      baseStyle.metrics,
    )
  }
}

/**
 * The AnimatedContent is keyed on the painter state, so each change fades the old content out over
 * 100 ms and fades the new content in after a 250 ms delay.
 */
@Composable
private fun ImageThumbnail(
  image: ImageAttachment,
  tag: LayoutTags.Timeline.Content.QueryBox.ActionsBar.Attachments.ImageAttachment,
  modifier: Modifier = Modifier,
) {
  val painterState by image.painter.collectAsState()

  AnimatedContent(
    targetState = painterState,
    transitionSpec = {
      fadeIn(tween(durationMillis = 150, delayMillis = 250)) togetherWith
        fadeOut(tween(durationMillis = 100))
    },
  ) { target ->
    when (target) {
      is LoadablePainter.Failed -> {}
      is LoadablePainter.Loaded -> {
        // Crop fills the 75.dp square, and the 14.dp clip matches the tile's border corners.
        Image(
          painter = target.painter,
          contentDescription = null,
          modifier = modifier.testTag(tag.loadedImage).clip(RoundedCornerShape(14.dp)),
          contentScale = ContentScale.Crop,
        )
      }
      is LoadablePainter.Loading -> {
        // The spinner sits centered in a box of the same size as the image, so the tile keeps its
        // size while loading.
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
          CircularProgressIndicator(modifier = Modifier.testTag(tag.loadingIndicator))
        }
      }
    }
  }
}
