package com.android.studio.ml.npa.entry

/** How much the migrating agent works on its own. */
enum class InteractivityMode(val displayName: String, val description: String) {
  AUTONOMOUS("Autonomous", "The agent migrates the whole app on its own and stops only at a blocker."),
  GUIDED("Guided", "The agent stops after each part of the plan for your feedback."),
}
