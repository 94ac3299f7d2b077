/*
 * The single argument of the resource-locating tool: the layout XML whose resources are wanted,
 * read by kotlinx.serialization under the name layoutXmlPath.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class LocateAndroidResourcesToolArgs(
  @ToolArgument(description = "The absolute path of the layout XML file whose resources are wanted.")
  val layoutXmlPath: String,
)
