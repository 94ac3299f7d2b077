package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.trajectory.Trajectory

/** The payload of a tool call that runs a sub-agent: the sub-agent's trajectory while it is kept. */
interface SubAgentPayload<T> : ToolCallPayload<T> {
  val trajectory: Trajectory?
}
