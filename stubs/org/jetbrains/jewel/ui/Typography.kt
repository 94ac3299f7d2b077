// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): its text styles (`JewelTheme.typography`).
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme

class Typography(private val base: TextStyle, val editorTextStyle: TextStyle, val consoleTextStyle: TextStyle) {
  val labelTextStyle: TextStyle get() = base
  val labelTextSize: TextUnit get() = base.fontSize
  val medium: TextStyle get() = base
  val small: TextStyle get() = base.copy(fontSize = base.fontSize * 0.9f, lineHeight = base.lineHeight * 0.9f)
  val h0TextStyle: TextStyle get() = heading(25.sp)
  val h3TextStyle: TextStyle get() = heading(16.sp)
  val h4TextStyle: TextStyle get() = heading(14.sp)

  private fun heading(size: TextUnit) = base.copy(fontSize = size, lineHeight = size * 1.25f, fontWeight = FontWeight.SemiBold)
}

val JewelTheme.Companion.typography: Typography
  @Composable @ReadOnlyComposable get() = Typography(defaultTextStyle, editorTextStyle, consoleTextStyle)
