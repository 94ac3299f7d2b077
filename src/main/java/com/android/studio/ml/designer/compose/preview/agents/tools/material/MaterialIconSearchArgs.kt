/*
 * Serializable arguments of a Material icon search: a free-text query, and an output format that
 * is "kotlin" when the call leaves it out.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class MaterialIconSearchArgs(
  @ToolArgument(description = "A description of the icon wanted.")
  val query: String,
  @ToolArgument(description = "The format of the icon: \"kotlin\" (ImageVector) or \"xml\" (VectorDrawable).")
  val format: String = "kotlin",
)
