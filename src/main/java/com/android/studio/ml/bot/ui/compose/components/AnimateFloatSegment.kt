/*
 * Exposes a Boolean Transition's segment through a no-argument function, read again at each
 * invocation.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.Transition

class AnimateFloatSegment(private val transition: Transition<Boolean>) :
  () -> Transition.Segment<Boolean> {
  override fun invoke(): Transition.Segment<Boolean> {
    return transition.segment
  }
}
