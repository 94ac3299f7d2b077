/*
 * Carries the arguments of a file search tool call: a required query and an optional directory,
 * which defaults to empty when the caller omits it.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName fixes the serialized type name so that it does not depend on the Kotlin package.
 */
@Serializable
@SerialName("FindFilesArgs")
public data class FindFilesArgs(
  @ToolArgument(
    description =
    "The file name or part of the file path to search for. Supports glob patterns like " +
      "`*.kt` or `src/**/Main.kt`. Matches are case-insensitive."
  ) public val query: String,
  @ToolArgument(
    description =
    "Optional directory to search in. It only accepts absolute paths. If provided, the " +
      "directory must exist, and the tool will first search within this directory using the " +
      "virtual file system."
  ) public val directory: String = "",
)
