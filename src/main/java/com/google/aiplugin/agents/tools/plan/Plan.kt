package com.google.aiplugin.agents.tools.plan

/** An agent's plan: its steps, in order. */
data class Plan(val steps: List<PlanStep>) {
  val isComplete: Boolean
    get() = steps.isNotEmpty() && steps.all { it.status == PlanStepState.DONE }
}
