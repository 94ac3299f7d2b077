package com.google.aiplugin.agents.tools.plan

/** One step of an agent's plan. */
data class PlanStep(val title: String, val status: PlanStepState, val description: String? = null)
