package com.google.studiobot.agentsdk.agents

/** How a sub-agent is offered as a tool: its name, its description and what it returns. */
data class AgentToolInfo(
  val toolName: String,
  val summary: String,
  val description: String,
  val outputDescription: String,
)
