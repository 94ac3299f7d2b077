// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the component styles of the current theme
// (`JewelTheme.defaultButtonStyle`, `JewelTheme.iconButtonStyle`, ...), derived from its global colours.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.CheckboxStyle
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.CircularProgressStyle
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarColors
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarMetrics
import org.jetbrains.jewel.ui.component.styling.HorizontalProgressBarStyle
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkIcons
import org.jetbrains.jewel.ui.component.styling.LinkMetrics
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.component.styling.LocalCheckboxStyle
import org.jetbrains.jewel.ui.component.styling.LocalPopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerColors
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.RadioButtonMetrics
import org.jetbrains.jewel.ui.component.styling.RadioButtonStyle
import org.jetbrains.jewel.ui.component.styling.ScrollbarColors
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.component.styling.SimpleListItemColors
import org.jetbrains.jewel.ui.component.styling.SimpleListItemMetrics
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.component.styling.TextFieldColors
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle

private val accent = Color(0xFF3574F0)
private val accentHovered = Color(0xFF3369D6)

private fun buttonMetrics() =
  ButtonMetrics(
    cornerSize = CornerSize(4.dp),
    padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
    minSize = DpSize(72.dp, 28.dp),
    borderWidth = 1.dp,
    focusOutlineExpand = 2.dp,
  )

/**
 * Each read builds a new style from fixed colours and the global colours. Jewel's getter instead
 * returns the style its theme provides through a composition local.
 */
val JewelTheme.Companion.defaultButtonStyle: ButtonStyle
  @Composable @ReadOnlyComposable get() {
    val disabled = SolidColor(globalColors.borders.disabled)
    return ButtonStyle(
      ButtonColors(
        background = SolidColor(accent),
        backgroundDisabled = disabled,
        backgroundFocused = SolidColor(accent),
        backgroundPressed = SolidColor(accentHovered),
        backgroundHovered = SolidColor(accentHovered),
        content = Color.White,
        contentDisabled = globalColors.text.disabled,
        contentFocused = Color.White,
        contentPressed = Color.White,
        contentHovered = Color.White,
        border = SolidColor(accent),
        borderDisabled = disabled,
        borderFocused = SolidColor(accent),
        borderPressed = SolidColor(accentHovered),
        borderHovered = SolidColor(accentHovered),
      ),
      buttonMetrics(),
      Stroke.Alignment.Outside,
    )
  }

val JewelTheme.Companion.outlinedButtonStyle: ButtonStyle
  @Composable @ReadOnlyComposable get() {
    val background = SolidColor(globalColors.panelBackground)
    val border = SolidColor(globalColors.borders.normal)
    return ButtonStyle(
      ButtonColors(
        background = background,
        backgroundDisabled = background,
        backgroundFocused = background,
        backgroundPressed = SolidColor(globalColors.borders.disabled),
        backgroundHovered = background,
        content = globalColors.text.normal,
        contentDisabled = globalColors.text.disabled,
        contentFocused = globalColors.text.normal,
        contentPressed = globalColors.text.normal,
        contentHovered = globalColors.text.normal,
        border = border,
        borderDisabled = SolidColor(globalColors.borders.disabled),
        borderFocused = SolidColor(accent),
        borderPressed = border,
        borderHovered = SolidColor(globalColors.text.info),
      ),
      buttonMetrics(),
      Stroke.Alignment.Outside,
    )
  }

val JewelTheme.Companion.iconButtonStyle: IconButtonStyle
  @Composable @ReadOnlyComposable get() {
    val hover = if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5)
    val press = if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6)
    return IconButtonStyle(
      IconButtonColors(
        foregroundSelectedActivated = Color.White,
        background = Color.Unspecified,
        backgroundDisabled = Color.Unspecified,
        backgroundSelected = press,
        backgroundSelectedActivated = accent,
        backgroundFocused = hover,
        backgroundPressed = press,
        backgroundHovered = hover,
        border = Color.Unspecified,
        borderDisabled = Color.Unspecified,
        borderSelected = press,
        borderSelectedActivated = accent,
        borderFocused = accent,
        borderPressed = press,
        borderHovered = hover,
      ),
      IconButtonMetrics(CornerSize(4.dp), 1.dp, PaddingValues(2.dp), DpSize(22.dp, 22.dp)),
    )
  }

/**
 * The external-link and dropdown marks here are plain text characters, while Jewel's LinkIcons
 * holds icon keys.
 */
val JewelTheme.Companion.linkStyle: LinkStyle
  @Composable @ReadOnlyComposable get() {
    val link = if (isDark) Color(0xFF548AF7) else Color(0xFF2E55A3)
    return LinkStyle(
      LinkColors(link, globalColors.text.disabled, link, link, link, Color(0xFF8C5CD6)),
      LinkMetrics(CornerSize(2.dp), 2.dp, DpSize(16.dp, 16.dp)),
      LinkIcons(externalLink = "\u2197", dropdownChevron = "\u25BE"),
      LinkUnderlineBehavior.ShowOnHover,
    )
  }

val JewelTheme.Companion.checkboxStyle: CheckboxStyle
  @Composable @ReadOnlyComposable get() = LocalCheckboxStyle.current

val JewelTheme.Companion.radioButtonStyle: RadioButtonStyle
  @Composable @ReadOnlyComposable get() = RadioButtonStyle(RadioButtonMetrics(DpSize(16.dp, 16.dp), 5.dp))

val JewelTheme.Companion.chipStyle: ChipStyle
  @Composable @ReadOnlyComposable get() =
    ChipStyle(ChipColors(globalColors.panelBackground, globalColors.borders.disabled, globalColors.text.normal, globalColors.borders.normal))

val JewelTheme.Companion.circularProgressStyle: CircularProgressStyle
  @Composable @ReadOnlyComposable get() = CircularProgressStyle(frameTime = 125.milliseconds, color = globalColors.text.info)

val JewelTheme.Companion.horizontalProgressBarStyle: HorizontalProgressBarStyle
  @Composable @ReadOnlyComposable get() =
    HorizontalProgressBarStyle(
      HorizontalProgressBarColors(
        track = globalColors.borders.disabled,
        progress = accent,
        indeterminateBase = accent,
        indeterminateHighlight = Color(0xFFA8ADBD),
      ),
      HorizontalProgressBarMetrics(CornerSize(2.dp), 4.dp, 140.dp),
      indeterminateCycleDuration = 800.milliseconds,
    )

/**
 * In a dark theme the provided style's colours and dark flag are replaced by fixed values, and
 * only its metrics are kept. Jewel returns the provided style unchanged.
 */
val JewelTheme.Companion.popupContainerStyle: PopupContainerStyle
  @Composable @ReadOnlyComposable get() {
    val base = LocalPopupContainerStyle.current
    return if (!isDark) base
    else PopupContainerStyle(true, PopupContainerColors(Color(0xFF2B2D30), Color(0xFF43454A), Color(0x66000000)), base.metrics)
  }

val JewelTheme.Companion.simpleListItemStyle: SimpleListItemStyle
  @Composable @ReadOnlyComposable get() =
    SimpleListItemStyle(
      SimpleListItemColors(
        background = Color.Unspecified,
        backgroundActive = Color.Unspecified,
        backgroundSelected = if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5),
        backgroundSelectedActive = if (isDark) Color(0xFF2E436E) else Color(0xFFD5E1FF),
        content = globalColors.text.normal,
      ),
      SimpleListItemMetrics(
        innerPadding = PaddingValues(horizontal = 4.dp),
        outerPadding = PaddingValues(horizontal = 7.dp, vertical = 1.dp),
        selectionBackgroundCornerSize = CornerSize(4.dp),
        iconTextGap = 4.dp,
      ),
    )

private val fieldColors: TextFieldColors
  @Composable @ReadOnlyComposable get() =
    TextFieldColors(
      background = if (JewelTheme.isDark) Color(0xFF1E1F22) else Color.White,
      content = JewelTheme.globalColors.text.normal,
      border = JewelTheme.globalColors.borders.normal,
      borderFocused = accent,
      placeholder = JewelTheme.globalColors.text.info,
    )

val JewelTheme.Companion.textFieldStyle: TextFieldStyle
  @Composable @ReadOnlyComposable get() = TextFieldStyle(fieldColors)

val JewelTheme.Companion.textAreaStyle: TextAreaStyle
  @Composable @ReadOnlyComposable get() = TextAreaStyle(fieldColors)

val JewelTheme.Companion.scrollbarStyle: ScrollbarStyle
  @Composable @ReadOnlyComposable get() =
    ScrollbarStyle(
      if (isDark) ScrollbarColors(Color(0x59A6A6A6), Color(0x8FA6A6A6)) else ScrollbarColors(Color(0x33000000), Color(0x80000000))
    )
