/*
 * Lets callers poll a Boolean Transition's target state through a plain function type.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.animation.core.Transition

class AnimateFloatTargetState(private val transition: Transition<Boolean>) : () -> Boolean {
  override fun invoke(): Boolean {
    return transition.targetState
  }
}
