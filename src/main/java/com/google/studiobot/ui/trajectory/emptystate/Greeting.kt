/*
 * Fades the greeting in or out by animating its alpha through a transition driven by the caller's
 * visibility state. The caller controls when the greeting appears by changing that state's target.
 */
package com.google.studiobot.ui.trajectory.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.ui.component.Text

/** The empty timeline's greeting: "Hello, name" (when the name is known) and a second line, fading in. */
@Composable
fun Greeting(
  userName: String?,
  userGreetingStyle: TextStyle,
  secondLineGreeting: String,
  secondLineStyle: TextStyle,
  visibilityState: MutableTransitionState<Boolean>,
  modifier: Modifier = Modifier,
) {
  val transition = rememberTransition(visibilityState, "greetingTransition")
  // Each change waits 150 ms, then runs for 200 ms with linear easing, heading to 1 when the
  // target is true and to 0 when it is false.
  val alpha by transition.animateFloat(transitionSpec = { tween(200, 150, LinearEasing) }, label = "greetingAlpha") { if (it) 1f else 0f }
  Column(modifier.graphicsLayer { this.alpha = alpha }) {
    // A null or blank name drops the first line and leaves only the second.
    if (!userName.isNullOrBlank()) Text("Hello, $userName", style = userGreetingStyle)
    Text(secondLineGreeting, style = secondLineStyle)
  }
}
