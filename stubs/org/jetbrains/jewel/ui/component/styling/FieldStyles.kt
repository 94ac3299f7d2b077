// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the styles of its text fields, text areas, chips, radio buttons and scrollbars.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

class TextFieldStyle(val colors: TextFieldColors)

class TextAreaStyle(val colors: TextFieldColors)

class TextFieldColors(val background: Color, val content: Color, val border: Color, val borderFocused: Color, val placeholder: Color)

class ChipStyle(val colors: ChipColors)

class ChipColors(val background: Color, val backgroundHovered: Color, val content: Color, val border: Color)

class RadioButtonStyle(val metrics: RadioButtonMetrics)

class RadioButtonMetrics(val radioButtonSize: DpSize, val iconContentGap: Dp)

class ScrollbarStyle(val colors: ScrollbarColors)

class ScrollbarColors(val thumbOpaqueBackground: Color, val thumbOpaqueBackgroundHovered: Color)
