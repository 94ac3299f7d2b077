// Stands in for the Android plug-in's com.android.tools.adtui.compose.StudioTheme: shows Compose
// content in the IDE's theme. The stand-in Jewel theme follows the IDE's light/dark setting through
// its composition locals, so the content is shown as it is.
package com.android.tools.adtui.compose

import androidx.compose.runtime.Composable

@Composable
fun StudioTheme(content: @Composable () -> Unit) {
  content()
}
