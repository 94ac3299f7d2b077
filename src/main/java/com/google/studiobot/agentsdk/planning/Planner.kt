package com.google.studiobot.agentsdk.planning

/** Keeps the agent's plan of a run. */
interface Planner {
  companion object {
    /** A planner that keeps nothing. */
    val noOp: Planner = object : Planner {}
  }
}
