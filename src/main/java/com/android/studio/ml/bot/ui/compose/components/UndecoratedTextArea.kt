/*
 * Builds a plain multi-line text field over a TextFieldState, taking only colours from a Jewel
 * TextAreaStyle. Text and cursor use the style's content colour, the placeholder uses its
 * placeholder colour, and scrolling follows the caller's ScrollState.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

/** A multi-line text field over [state] without border or background, in [style]'s colors, scrolled by [scrollState]. */
@Composable
fun UndecoratedTextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  readOnly: Boolean = false,
  style: TextAreaStyle,
  placeholder: (@Composable () -> Unit)? = null,
  scrollState: ScrollState,
) {
  // Only the style's colours are used; its other settings do not affect this field.
  val colors = style.colors
  BasicTextField(
    state = state,
    modifier = modifier,
    readOnly = readOnly,
    textStyle = JewelTheme.defaultTextStyle.copy(color = colors.content),
    cursorBrush = SolidColor(colors.content),
    scrollState = scrollState,
    decorator = { inner ->
      Box {
        // The placeholder shows only while the text is empty and a placeholder is given. It is
        // drawn before inner in the same Box, so the cursor appears over it. LocalContentColor
        // gives it the style's placeholder colour.
        if (state.text.isEmpty() && placeholder != null) CompositionLocalProvider(LocalContentColor provides colors.placeholder) { placeholder() }
        inner()
      }
    },
  )
}
