package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.MutableState

/**
 * Removes the attachment at index only after its transition has settled on true, then resets the
 * flag.
 */
fun removeImageAttachmentIfGone(
  onRemoveImageAttachment: (Int) -> Unit,
  index: Int,
  removeAttachment: MutableState<MutableTransitionState<Boolean>>,
) {
  // Requiring idle waits for the animation to finish; resetting the target prevents removing at
  // index again.
  if (removeAttachment.value.currentState && removeAttachment.value.isIdle) {
    // Delete the image attachment from the list
    onRemoveImageAttachment(index)

    // Set the target state of the animation back to false.
    removeAttachment.value.targetState = false
  }
}
