// Stands in for the Android plug-in's com.android.tools.adtui.compose.rememberColor: a themed
// colour by key, with a light and a dark value (the palette names are not looked up here; the
// literal colours are used).
package com.android.tools.adtui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun rememberColor(key: String, lightPaletteName: String?, lightColor: Color, darkPaletteName: String?, darkColor: Color): Color {
  val dark = isSystemInDarkTheme()
  return remember(key, dark) { if (dark) darkColor else lightColor }
}
