package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory

/** Runs one tool call: it sets the step's payload and response. */
interface ToolHandler {
  suspend fun run(step: MutableToolCallStep, trajectory: Trajectory)
}

/** A handler that runs the call as another tool with other arguments. */
interface RedirectToolHandler : ToolHandler {
  val redirectToolName: String
  val redirectedArgs: Map<String, Any?>
}
