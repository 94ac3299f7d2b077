/*
 * The two values a Compose preview render call takes: the Kotlin file, and the @Preview function
 * inside it that is to be rendered. kotlinx.serialization reads them under these field names.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class ComposePreviewToolArgs(
  @ToolArgument(description = "The absolute path of the Kotlin file that holds the composable.")
  val filePath: String,
  @ToolArgument(description = "The name of the @Preview composable function to render.")
  val composableName: String,
)
