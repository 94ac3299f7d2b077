package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.SubAgentPayload

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.Trajectory

/** The payload of a sub-agent tool while its sub-agent runs: the sub-agent's trajectory, and titles that may override the tool's. */
class LiveSubAgentPayload<T>(
  override val args: T,
  override val trajectory: Trajectory,
  val runningTimelineMessageOverride: String? = null,
  val completedTimelineMessageOverride: String? = null,
) : SubAgentPayload<T> {
  override val runningDisplayText: String
    get() = runningTimelineMessageOverride ?: ""

  override val completedDisplayText: String
    get() = completedTimelineMessageOverride ?: ""
}
