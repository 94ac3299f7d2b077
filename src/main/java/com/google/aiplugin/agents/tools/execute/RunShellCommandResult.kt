package com.google.aiplugin.agents.tools.execute

import kotlinx.serialization.Serializable

/** What a shell command run returns to the model, as JSON. */
@Serializable
data class RunShellCommandResult(
  val command: String,
  val directory: String,
  val stdout: String,
  val stderr: String,
  val error: String,
  val exitCode: String,
  val signal: String,
  val backgroundPids: String,
  val processGroupPgid: String,
  val sandboxed: Boolean,
  val hint: String?,
)
