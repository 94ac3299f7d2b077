package com.google.aiplugin.agents.tools.execute

/** What a shell command run returns to the model, as JSON. */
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
