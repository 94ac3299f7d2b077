/*
 * Serializable arguments of the outline reader: the file path and an item offset, starting at 0,
 * for paging through long outlines.
 */
package com.google.aiplugin.agents.tools.read

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class ReadFileOutlineArgs(
  @ToolArgument(description = "The absolute path of the file whose outline to read.")
  val absolutePath: String,
  @ToolArgument(description = "The index of the first outline item to list; 100 items are listed per call.")
  val itemOffset: Int = 0,
)
