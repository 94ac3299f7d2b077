/*
 * Serializable argument of a Material symbol lookup: a required list of keywords matched against
 * the symbols' names and tags.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class FindMaterialSymbolsArgs(
  @ToolArgument(description = "Keywords to match against the symbols' names and tags, such as \"settings\" or \"gear\".")
  val keywords: List<String>,
)
