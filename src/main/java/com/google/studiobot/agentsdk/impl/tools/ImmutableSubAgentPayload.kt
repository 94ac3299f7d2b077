package com.google.studiobot.agentsdk.impl.tools

import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.Trajectory

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import kotlinx.serialization.Serializable

/** The saved form of a sub-agent tool's payload: its arguments and titles. */
@Serializable
data class ImmutableSubAgentPayload<T>(
  override val args: T,
  override val runningDisplayText: String = "",
  override val completedDisplayText: String = "",
) : SubAgentPayload<T> {
  /** The sub-agent's steps are not kept once it has ended. */
  override val trajectory: Trajectory?
    get() = null
}
