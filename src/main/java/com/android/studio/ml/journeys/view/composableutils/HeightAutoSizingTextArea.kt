/*
 * Wraps BasicTextField with the theme's default text style, using the text area style's content
 * colour for both the text and the cursor, and adds an optional placeholder.
 */
package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextLayoutResult
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

/**
 * A borderless text area that grows with its text (its height follows the lines, within the
 * [modifier]'s bounds); [onTextLayout] gets each new layout.
 */
@Composable
fun HeightAutoSizingTextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  style: TextAreaStyle,
  placeholder: @Composable () -> Unit = {},
  onTextLayout: (getResult: () -> TextLayoutResult?) -> Unit = {},
) {
  // The layout getter is passed on without being called, so callers fetch the result only when
  // they need it.
  BasicTextField(
    state = state,
    modifier = modifier,
    textStyle = JewelTheme.defaultTextStyle.copy(color = style.colors.content),
    cursorBrush = SolidColor(style.colors.content),
    onTextLayout = { getResult -> onTextLayout(getResult) },
    decorator = { inner ->
      Box {
        // The placeholder shows only while the field is empty; it is drawn before the inner field,
        // so the field and its caret lie on top of it in the Box.
        if (state.text.isEmpty()) placeholder()
        inner()
      }
    },
  )
}
