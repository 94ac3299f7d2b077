/*
 * Serializable arguments of the shell command tool. Every field but command has a default, so the
 * model may send the command alone.
 */
package com.google.aiplugin.agents.tools.execute

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * timeoutMillis defaults to defaultTimeoutMillis from this package.
 */
@Serializable
data class RunShellCommandArgs(
  @ToolArgument(description = "The command line to run.")
  val command: String,
  @ToolArgument(description = "The working directory, absolute or relative to the project; the project folder if empty.")
  val directory: String = "",
  @ToolArgument(description = "The shell: bash, zsh or sh (powershell or cmd on Windows); bash (powershell on Windows) if empty.")
  val shell: String = "",
  @ToolArgument(description = "A short description of what the command does, shown to the user.")
  val description: String = "",
  @ToolArgument(description = "Whether the command reads input from the user's terminal.")
  val interactive: Boolean = false,
  @ToolArgument(description = "The time limit in milliseconds; 0 or less for none.")
  val timeoutMillis: Long = defaultTimeoutMillis,
)
