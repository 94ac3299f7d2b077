// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its text field and text area, drawn with BasicTextField.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.styling.TextFieldColors
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.theme.textFieldStyle

/** A one-line text field; [undecorated] drops the border and background. */
@Composable
fun TextField(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  undecorated: Boolean = false,
  placeholder: (@Composable () -> Unit)? = null,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  // This stub colours the field from its enabled colours only, so a disabled field looks like an
  // enabled one. Jewel switches to its disabled background, content and border colours instead.
  val colors = JewelTheme.textFieldStyle.colors
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    enabled = enabled,
    readOnly = readOnly,
    singleLine = true,
    textStyle = textStyle.copy(color = colors.content),
    cursorBrush = SolidColor(colors.content),
    interactionSource = interactionSource,
    decorationBox = { inner -> Decoration(colors, undecorated, focused, value.text.isEmpty(), placeholder, inner) },
  )
}

/** A multi-line text area over [state]; [undecorated] drops the border and background. */
@Composable
fun TextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  undecorated: Boolean = false,
  placeholder: (@Composable () -> Unit)? = null,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  // As with TextField, enabled and readOnly do not change the colours here, unlike Jewel, which
  // uses disabled colours.
  val colors = JewelTheme.textAreaStyle.colors
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  BasicTextField(
    state = state,
    modifier = modifier,
    enabled = enabled,
    readOnly = readOnly,
    textStyle = textStyle.copy(color = colors.content),
    cursorBrush = SolidColor(colors.content),
    interactionSource = interactionSource,
    decorator = { inner -> Decoration(colors, undecorated, focused, state.text.isEmpty(), placeholder, inner) },
  )
}

@Composable
private fun Decoration(
  colors: TextFieldColors,
  undecorated: Boolean,
  focused: Boolean,
  empty: Boolean,
  placeholder: (@Composable () -> Unit)?,
  inner: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(4.dp)
  val frame =
    if (undecorated) Modifier
    else Modifier.background(colors.background, shape).border(1.dp, if (focused) colors.borderFocused else colors.border, shape).padding(horizontal = 6.dp, vertical = 4.dp)
  Box(frame) {
    if (empty && placeholder != null) CompositionLocalProvider(LocalContentColor provides colors.placeholder) { placeholder() }
    inner()
  }
}
