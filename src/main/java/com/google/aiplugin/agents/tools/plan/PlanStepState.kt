/*
 * Plan step states; Plan.isComplete needs every step DONE.
 */
package com.google.aiplugin.agents.tools.plan

enum class PlanStepState {
  PLANNED,
  ONGOING,
  DONE,
}
