package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/** Marks [step] as interrupted by [e] unless it already finished. */
fun handleCancellation(step: MutableToolCallStep, e: CancellationException) {
  if (step.status.isFinalState()) return
  step.response =
    Response.error(
      "Tool ${step.toolName} was interrupted${e.message?.let { ": $it" } ?: ""}",
      ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED,
    )
  step.status = StepStatus.INVALID
}

/**
 * Cancels [job] once [step] has been running, without a status change and not waiting for the
 * user, for [minutes] minutes. [stateRef] holds the time of the last status change and the status.
 */
suspend fun monitorToolCall(
  stateRef: AtomicReference<Pair<Instant, StepStatus>>,
  clock: Clock,
  minutes: Int,
  step: MutableToolCallStep,
  job: Job,
) {
  val timeout = minutes.minutes
  while (job.isActive) {
    val (since, status) = stateRef.get()
    val waitingForUser = status == StepStatus.WAITING_FOR_USER || status == StepStatus.WAIT_FOR_COMPUTATION
    if (!waitingForUser && clock.now() - since >= timeout) {
      step.response =
        Response.error("Tool ${step.toolName} timed out after $minutes minutes", ToolExecutionStatus.TOOL_EXECUTION_INTERRUPTED)
      step.status = StepStatus.INVALID
      job.cancel(CancellationException("Timed out after $minutes minutes"))
      return
    }
    delay(1.seconds)
  }
}
