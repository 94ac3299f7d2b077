/*
 * Wraps caller content in a RoundedCornerBox styled from Onboarding.Box: foreground, border,
 * background, border width and padding. Only the modifier and corner size can be overridden by the
 * caller.
 */
package com.android.studio.ml.bot.ui.compose.onboarding

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi.Onboarding
import com.android.studio.ml.bot.ui.compose.components.RoundedCornerBox

/** A box used during the onboarding process */
@Composable
internal fun OnboardingBox(
  modifier: Modifier = Modifier,
  cornerSize: CornerSize = Onboarding.Box.cornerSize,
  content: @Composable () -> Unit,
) {
  val foreground = Onboarding.Box.foreground
  val border = Onboarding.Box.border
  val background = Onboarding.Box.background
  val borderWidth = Onboarding.Box.borderWidth

  // Padding is taken from Onboarding.Box directly rather than from a parameter, so callers cannot
  // change it.
  RoundedCornerBox(
    modifier = modifier,
    contentColor = foreground,
    borderColor = border,
    borderWidth = borderWidth,
    cornerSize = cornerSize,
    backgroundColor = background,
    padding = Onboarding.Box.padding,
    content = { content() },
  )
}
