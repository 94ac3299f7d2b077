/*
 * Shows an empty-state screen: a greeting area on top and a section of suggested prompts below it.
 * The greeting column takes all leftover height, and a gradient fades its lower edge into the tool
 * window background. One MutableTransitionState is shared by Greeting, the prompts title and
 * SuggestedQueries, so a single switch from hidden to visible drives every entrance animation. The
 * title and the suggestions also share one base delay.
 */
package com.google.studiobot.ui.trajectory.emptystate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.bot.ui.compose.customHeader
import org.jetbrains.jewel.ui.typography
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun EmptyState(
  userName: String?,
  secondLineGreeting: String,
  sampleQueries: List<String>,
  onSendSuggestedQuery: (String) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The state is remembered and starts false, so the first composition begins hidden and the
  // transitions have something to animate from.
  val visibilityState = remember { MutableTransitionState(false) }
  // Runs on every recomposition, but after the first pass the target is already true, so the
  // animations do not restart.
  visibilityState.targetState = true

  Column(
    modifier = modifier.fillMaxSize().testTag("EmptyState.root"),
  ) {
    val toolBackgroundColor = JewelTheme.globalColors.toolwindowBackground
    // This is the height of the fade band in pixels. At a density of 2, 32dp becomes 64px.
    val gradientHeight = with(LocalDensity.current) { 32.dp.toPx() }
    // The delay is in milliseconds and is passed to both the title tween and SuggestedQueries, so
    // their timing can line up.
    val baseDelay = 350

    // Greeting Section
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        // Fades the bottom edge of the greeting into the background
        .drawWithContent {
          // Content is drawn first so the gradient rectangle lies on top of it; reversing the
          // order would hide the fade behind the text.
          drawContent()
          // Use a gradient from transparent to the background color
          drawRect(
            brush = Brush.verticalGradient(
              colors = listOf(toolBackgroundColor.copy(alpha = 0f), toolBackgroundColor),
              startY = size.height - gradientHeight,
              endY = size.height,
            ),
            topLeft = Offset(0f, size.height - gradientHeight),
            size = Size(size.width, gradientHeight),
          )
        }
        .padding(start = 28.dp, top = 40.dp, end = 28.dp),
    ) {
      Spacer(modifier = Modifier.height(40.dp))
      // Both greeting lines use the custom header style at different sizes, and the shared state
      // makes them animate with the rest of the screen.
      Greeting(
        userName = userName,
        userGreetingStyle = customHeader(JewelTheme.typography, 36.sp),
        secondLineGreeting = secondLineGreeting,
        secondLineStyle = customHeader(JewelTheme.typography, 24.sp),
        visibilityState = visibilityState,
      )
    }

    // Sample prompts Title and Section
    Column(
      modifier = Modifier.fillMaxWidth().padding(start = 28.dp, top = 8.dp, end = 28.dp, bottom = 20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      val samplePromptsTitleTransition = rememberTransition(visibilityState, "samplePromptsTitleTransition")
      // The tween lasts 200ms with a linear curve after the 350ms delay, so the title is fully
      // opaque 550ms after the state turns true.
      val samplePromptsTitleAlpha by samplePromptsTitleTransition.animateFloat(
        transitionSpec = {
          tween(
            200,
            baseDelay,
            LinearEasing,
          )
        },
        label = "FloatAnimation",
      ) { if (it) 1f else 0f }

      // Alpha is read inside the graphicsLayer lambda, so each animation frame updates the layer
      // rather than recomposing the Text.
      Text(
        "Prompts to try",
        modifier = Modifier.graphicsLayer { alpha = samplePromptsTitleAlpha },
        style = JewelTheme.typography.h4TextStyle,
      )
      // SuggestedQueries gets the same state and base delay, and the enabled flag is passed
      // through unchanged.
      SuggestedQueries(
        prompts = sampleQueries,
        visibilityState = visibilityState,
        baseDelay = baseDelay,
        onSendSuggestedQuery = onSendSuggestedQuery,
        enabled = enabled,
      )
    }
  }
}
