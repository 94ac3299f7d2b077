/*
 * Holds the arguments for a tool that unpacks a test-output zip into a destination directory, with
 * each argument described to the caller through ToolArgument annotations.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name to the simple class name; an omitted flatten decodes
 * as false, which keeps the zip's folders.
 */
@Serializable
@SerialName("ExtractTestOutputsToolArgs")
data class ExtractTestOutputsToolArgs(
  @ToolArgument(
    description =
      "The absolute path to the zip file containing test outputs (e.g., outputs.zip in blaze-testlogs)."
  )
  val zipFilePath: String,
  @ToolArgument(
    description =
      "The absolute path to the destination directory where test outputs should be extracted."
  )
  val destDirectoryPath: String,
  @ToolArgument(
    description =
      "Whether to flatten the directory structure of the zip file. If true, all files are extracted directly into the destination directory. If false, the zip's internal folder structure is preserved."
  )
  val flatten: Boolean = false,
)
