package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.conversations.ConversationEvent
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * A [MutableTrajectory] in memory. Every change publishes a new list on [stepsFlow] and is
 * reported to [eventDispatcher].
 */
open class TrajectoryImpl(
  override val id: String,
  initialSteps: List<Step> = emptyList(),
  nextId: Int = 0,
  protected val clock: Clock = Clock.System,
) : MutableTrajectory {
  val nextIdCounter = AtomicInteger(nextId)

  private val _steps = MutableStateFlow(initialSteps)
  val stepsFlow: StateFlow<List<Step>> = _steps

  var eventDispatcher: (ConversationEvent) -> Unit = {}

  override val steps: List<Step>
    get() = _steps.value

  override fun newStepId(): String = nextIdCounter.getAndIncrement().toString()

  override fun addStep(step: Step) {
    _steps.update { it + step }
    eventDispatcher(ConversationEvent.StepAdded(id, step))
  }

  override fun addSteps(steps: List<Step>) {
    if (steps.isEmpty()) return
    _steps.update { it + steps }
    steps.forEach { eventDispatcher(ConversationEvent.StepAdded(id, it)) }
  }

  override fun notifyStepChanged() {
    _steps.update { it.toList() }
    eventDispatcher(ConversationEvent.TrajectoryModified(id))
  }

  override fun replaceStep(oldStep: Step, newStep: Step) {
    _steps.update { list -> list.map { if (it === oldStep) newStep else it } }
    eventDispatcher(ConversationEvent.TrajectoryModified(id))
  }

  /** Turns the payloads of finished tool calls into their saved form; null keeps them in memory only. */
  open val payloadSnapshotter: ToolCallPayloadSnapshotter?
    get() = null

  override fun finalizeToolCallInTrajectory(step: MutableToolCallStep): ToolCallStep {
    val finished =
      (step as? MutableToolCallStepImpl)?.toFinishedStep(payloadSnapshotter?.snapshot(step.toolName, step.payload)) ?: return step
    replaceStep(step, finished)
    return finished
  }

  /** Replaces all steps (a reset, a load or a rollback). */
  fun setSteps(steps: List<Step>) {
    _steps.value = steps
    eventDispatcher(ConversationEvent.TrajectoryModified(id))
  }

  fun clear() {
    _steps.value = emptyList()
    eventDispatcher(ConversationEvent.TrajectoryCleared(id))
  }
}

/** The trajectory of a top-level conversation. */
class DefaultTrajectory(
  id: String,
  initialSteps: List<Step> = emptyList(),
  nextId: Int = 0,
  clock: Clock = Clock.System,
  override val payloadSnapshotter: ToolCallPayloadSnapshotter? = null,
) : TrajectoryImpl(id, initialSteps, nextId, clock)

/**
 * The trajectory of a sub-agent run inside [parent]. Its step ids are its own; payloads of its
 * tool calls are saved with [toolCallPayloadSnapshotter].
 */
class SubAgentTrajectory(
  id: String,
  val parent: TrajectoryImpl,
  val toolCallPayloadSnapshotter: ToolCallPayloadSnapshotter,
  clock: Clock = Clock.System,
) : TrajectoryImpl(id, clock = clock) {
  override val payloadSnapshotter: ToolCallPayloadSnapshotter
    get() = toolCallPayloadSnapshotter

  override fun newStepId(): String = "$id-${nextIdCounter.getAndIncrement()}"
}
