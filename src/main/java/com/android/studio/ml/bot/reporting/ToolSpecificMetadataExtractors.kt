package com.android.studio.ml.bot.reporting

import com.google.studiobot.agentsdk.trajectory.ToolCallStep

/** The tool-specific figures logged with a tool call (what the tool put into its execution data). */
object ToolSpecificMetadataExtractors {
  fun extractMetadata(step: ToolCallStep, executionData: Map<String, Any>?): Map<String, String> =
    executionData.orEmpty()
      .filterValues { it is Number || it is Boolean || it is String || it is Enum<*> }
      .mapValues { (_, value) -> value.toString() }
      .toSortedMap()
}
