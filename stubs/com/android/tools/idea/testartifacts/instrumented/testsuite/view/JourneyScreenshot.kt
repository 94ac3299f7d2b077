// Stands in for the Android plug-in's JourneyScreenshot composable: a journey step's screenshot.
package com.android.tools.idea.testartifacts.instrumented.testsuite.view

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

@Composable
fun JourneyScreenshot(modifier: Modifier = Modifier, image: ImageBitmap) {
  Image(bitmap = image, contentDescription = "Screenshot", modifier = modifier)
}
