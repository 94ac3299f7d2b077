// Stands in for the Android plug-in's com.android.tools.adtui.compose.rememberColor: a themed
// colour by key, with a light and a dark value for the current Jewel theme (the palette names are
// not looked up here; the literal colours are used).
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun rememberColor(key: String, lightPaletteName: String?, lightColor: Color, darkPaletteName: String?, darkColor: Color): Color {
  val dark = JewelTheme.isDark
  return remember(key, dark) { if (dark) darkColor else lightColor }
}
