/*
 * Holds the arguments of the resource-resolving tool: a layout file and the resource or theme
 * references to resolve in its context.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Serializable so kotlinx.serialization can decode the tool call's arguments into this class.
 */
@Serializable
data class ResolveResourceArgs(
  @ToolArgument(description = "The absolute path of the layout XML file the references are used in.")
  val contextFile: String,
  @ToolArgument(description = "The references to resolve, such as @color/primary, @android:color/white or ?attr/colorPrimary.")
  val references: List<String>,
)
