/*
 * Runs a test with coverage for an agent tool call and records the outcome on the call step. The
 * handler builds an executor from the project plus the test target and source file arguments. It
 * then stores either the executor's result as a success response or a caught exception's message
 * as an error response.
 */
package com.android.studio.ml.testgeneration.tools

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/**
 * A handler for running a test with code coverage.
 */
@StabilityInferred(parameters = 0)
class RunTestWithCoverageHandler(
    val context: ToolContext,
    val args: RunTestWithCoverageArgs
) : ToolHandler {
    override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        return try {
            val executor = RunTestWithCoverageExecutor(
                context.project,
                args.testTarget,
                args.targetSourceFile
            )
            step.response = Response.success(executor.execute())
        } catch (e: IllegalArgumentException) {
            step.response = Response.error(
                e.message ?: "Invalid arguments", ToolExecutionStatus.ERROR_OCCURRED
            )
        } catch (e: Exception) {
            step.response = Response.error(
                e.message ?: "Unexpected error during execution", ToolExecutionStatus.ERROR_OCCURRED
            )
        }
    }
}
