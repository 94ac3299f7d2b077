package com.google.aiplugin.agents

/** Runs one call of a tool with its arguments. */
interface ToolHandler {
  suspend fun handle(): Response
}
