// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the theme entry point and its global values.
// The stand-in has one light theme and one dark theme; every value has a default, so no provider is needed.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TextColors(
  val normal: Color,
  val selected: Color,
  val disabled: Color,
  val disabledSelected: Color,
  val info: Color,
  val error: Color,
  val warning: Color,
)

class BorderColors(val normal: Color, val focused: Color, val disabled: Color)

class OutlineColors(
  val focused: Color,
  val focusedWarning: Color,
  val focusedError: Color,
  val warning: Color,
  val error: Color,
)

class GlobalColors(
  val borders: BorderColors,
  val outlines: OutlineColors,
  val text: TextColors,
  val panelBackground: Color,
  val toolwindowBackground: Color,
)

class GlobalMetrics(val outlineWidth: Dp, val rowHeight: Dp)

interface JewelTheme {
  companion object {
    val name: String
      @Composable @ReadOnlyComposable get() = if (LocalIsDarkTheme.current) "Darcula" else "IntelliJ Light"

    val isDark: Boolean
      @Composable @ReadOnlyComposable get() = LocalIsDarkTheme.current

    val globalColors: GlobalColors
      /**
       * Picks one of two fixed colour sets by LocalIsDarkTheme, whereas Jewel returns the colours
       * its theme provides and fails when no theme provides them.
       */
      @Composable @ReadOnlyComposable get() = if (LocalIsDarkTheme.current) DarkGlobalColors else LightGlobalColors

    val globalMetrics: GlobalMetrics
      /**
       * Always 2 dp outlines and 24 dp rows here; Jewel returns the metrics its theme provides.
       */
      @Composable @ReadOnlyComposable get() = DefaultGlobalMetrics

    /** The text style of the theme; its colour is left unspecified so text takes the content colour. */
    val defaultTextStyle: TextStyle
      @Composable @ReadOnlyComposable get() = LocalTextStyle.current

    val editorTextStyle: TextStyle
      @Composable @ReadOnlyComposable get() =
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 18.sp, color = globalColors.text.normal)

    val consoleTextStyle: TextStyle
      @Composable @ReadOnlyComposable get() = editorTextStyle

    val contentColor: Color
      @Composable @ReadOnlyComposable get() = LocalContentColor.current.takeIf { it != Color.Unspecified } ?: globalColors.text.normal
  }
}

val LocalIsDarkTheme = staticCompositionLocalOf { false }

val LocalContentColor = compositionLocalOf { Color.Unspecified }

val LocalTextStyle = compositionLocalOf { TextStyle(fontSize = 13.sp, lineHeight = 16.sp) }

/** Shows [content] with the light or dark values. */
@Composable
fun OverrideDarkMode(isDark: Boolean, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalIsDarkTheme provides isDark, content = content)
}

private val DefaultGlobalMetrics = GlobalMetrics(outlineWidth = 2.dp, rowHeight = 24.dp)

private val LightGlobalColors =
  GlobalColors(
    borders = BorderColors(normal = Color(0xFFC9CCD6), focused = Color(0xFF3574F0), disabled = Color(0xFFDFE1E5)),
    outlines =
      OutlineColors(
        focused = Color(0xFF3574F0),
        focusedWarning = Color(0xFFE2A53A),
        focusedError = Color(0xFFE55765),
        warning = Color(0xFFFED277),
        error = Color(0xFFF7B3BC),
      ),
    text =
      TextColors(
        normal = Color(0xFF000000),
        selected = Color(0xFF000000),
        disabled = Color(0xFF8C8C8C),
        disabledSelected = Color(0xFF8C8C8C),
        info = Color(0xFF818594),
        error = Color(0xFFDB3B4B),
        warning = Color(0xFFA46704),
      ),
    panelBackground = Color(0xFFF7F8FA),
    toolwindowBackground = Color(0xFFF7F8FA),
  )

private val DarkGlobalColors =
  GlobalColors(
    borders = BorderColors(normal = Color(0xFF393B40), focused = Color(0xFF3574F0), disabled = Color(0xFF43454A)),
    outlines =
      OutlineColors(
        focused = Color(0xFF3574F0),
        focusedWarning = Color(0xFFD6AE58),
        focusedError = Color(0xFFE55765),
        warning = Color(0xFF5E4D33),
        error = Color(0xFF5E3838),
      ),
    text =
      TextColors(
        normal = Color(0xFFDFE1E5),
        selected = Color(0xFFDFE1E5),
        disabled = Color(0xFF6F737A),
        disabledSelected = Color(0xFF6F737A),
        info = Color(0xFF868A91),
        error = Color(0xFFDB5C5C),
        warning = Color(0xFFD6AE58),
      ),
    panelBackground = Color(0xFF2B2D30),
    toolwindowBackground = Color(0xFF2B2D30),
  )
