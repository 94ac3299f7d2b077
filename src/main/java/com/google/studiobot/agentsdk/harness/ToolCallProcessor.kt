package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.MutableTrajectory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Runs the tool calls the model asks for. */
interface ToolCallProcessor {
  /** Runs the call [step] (already in [trajectory]) and finalizes it there. */
  suspend fun handleToolCall(trajectory: MutableTrajectory, step: MutableToolCallStep, context: ToolContext)

  /** Adds a step for the call of [toolName] with [argsMap] to [trajectory] and runs it in [scope]. */
  fun handleToolCallAsync(
    scope: CoroutineScope,
    trajectory: MutableTrajectory,
    toolName: String,
    id: String,
    argsMap: Map<String, Any?>,
    context: ToolContext,
  ): Job
}
