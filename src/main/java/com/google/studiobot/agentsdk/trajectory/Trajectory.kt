package com.google.studiobot.agentsdk.trajectory

/** The steps of one agent run: prompts, model turns, tool calls. */
interface Trajectory {
  val id: String
  val steps: List<Step>

  /** The steps the agent works on. */
  val executionSteps: List<Step>
    get() = steps

  /** The steps shown to the user. */
  val timelineSteps: List<Step>
    get() = steps.filter { (it as? PersistableStep)?.isShownInTimeline ?: true }
}

/** A trajectory steps can be added to and changed in. */
interface MutableTrajectory : Trajectory {
  fun addStep(step: Step)

  fun addSteps(steps: List<Step>)

  fun newStepId(): String

  /** Tells observers that a step changed in place. */
  fun notifyStepChanged()

  fun replaceStep(oldStep: Step, newStep: Step)

  /** Replaces a finished tool call by its unchanging form and returns that form. */
  fun finalizeToolCallInTrajectory(step: MutableToolCallStep): ToolCallStep
}
