package com.android.studio.ml.npa.tools

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

@Serializable
data class CheckTodosAndFixmesArgs(
  @ToolArgument(description = "Optional absolute or project-relative directory (or VFS URL) to look in; empty for the whole project.")
  val directory: String = "",
)
