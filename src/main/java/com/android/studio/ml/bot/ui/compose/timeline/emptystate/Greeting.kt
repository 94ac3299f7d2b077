package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Text

/**
 * The greeting of an empty chat or an onboarding page: "Hello, [userName]" (just "Hello" without a name
 * or with [isPersonalizedGreetingDisabled]) in [header], then [secondLine] in [subHeader], fading in
 * as [visibilityState] turns visible.
 */
@Composable
fun Greeting(
  userName: String?,
  header: TextStyle,
  secondLine: String,
  subHeader: TextStyle,
  visibilityState: TransitionState<Boolean>,
  isPersonalizedGreetingDisabled: Boolean = false,
) {
  val transition = rememberTransition(visibilityState, label = "greetingTransition")
  val alpha by transition.animateFloat({ tween(300, 0, LinearEasing) }, label = "greetingAlpha") { if (it) 1f else 0f }
  val name = userName?.takeIf { it.isNotBlank() && !isPersonalizedGreetingDisabled }
  Column(Modifier.alpha(alpha).testTag("chat.timeline.content.emptyState.greeting"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(if (name != null) "Hello, $name" else "Hello", style = header)
    Text(secondLine, style = subHeader)
  }
}
