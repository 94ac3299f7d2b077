// Stands in for the Android plug-in's JourneyActionArtifacts: what one step of a journey test run
// left behind (its description, the model's reasoning, a screenshot).
package com.android.tools.idea.testartifacts.instrumented.testsuite.model

import androidx.compose.ui.graphics.ImageBitmap

data class JourneyActionArtifacts(
  val description: String? = null,
  val reasoning: String? = null,
  val screenshotImage: ImageBitmap? = null,
)
